/*
 * Builds the profile info screen the same way as the account info screen: main bar hidden, fixed
 * navigation title, empty options menu, and a child RouteListFragment, here with loadFrom 6. On
 * the first layout pass it stores the root layout's height under the account info height
 * preference. When that height has changed, it posts the resize intent on ApiClient's EventBus.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.broadcast.ApiClient;
import app.util.AppPrefs;
import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.fragment.RouteListFragment;

public class ProfileInfoFragment extends BaseFragment {
   @Override
   public void loadData() {
   }

   @Override
   public void bindData(Object data) {
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Removes every menu item, so the screen shows no options despite setHasOptionsMenu.
      menu.clear();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.fragment_profile_info, container, false);
      setMainBarVisible(false);
      navigateTo("Johny Depp");

      setHasOptionsMenu(true);

      Bundle bundle = new Bundle();
      bundle.putInt("loadFrom", 6);
      RouteListFragment routeListFragment = RouteListFragment.newInstance(bundle);
      replaceFragment(getChildFragmentManager(), routeListFragment);


      LinearLayout topControl = (LinearLayout) view
              .findViewById(R.id.profileInfoTopControl);
      topControl.getViewTreeObserver().addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                 @Override
                 public void onGlobalLayout() {
                    RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.main_root_layout);
                    int layoutHeight = rootLayout.getHeight();
                    // Zero height means layout has not happened yet, so neither the preference nor
                    // the event bus is touched.
                    if (layoutHeight > 0) {
                       // Shares the stored value with the account info screen, so a height already
                       // saved there at the same size, e.g. 800, suppresses the post here.
                       if (layoutHeight != AppPrefs.getAccountInfoViewHeight()) {
                          AppPrefs.setAccountInfoViewHeight(layoutHeight);
                          Intent resizeAccountInfoHeightIntent = new Intent(
                                  "me.solledor.android.service.task.action.BROADCAST_RESIZING_ACCOUNT_INFO_HEIGHT");
                          ApiClient.eventBus.post(resizeAccountInfoHeightIntent);
                       }
                    }
                    ViewTreeObserver obs = rootLayout.getViewTreeObserver();
                    // Removal after the first call means one check per created view, even if that
                    // check saw a height of 0.
                    obs.removeOnGlobalLayoutListener(this);
                 }
              });

      return view;
   }

   @Override
   public void onResume() {
      super.onResume();
   }
}
