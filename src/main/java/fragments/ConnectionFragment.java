/*
 * Builds the connection screen and hosts a child RouteListFragment with loadFrom 4, but only when
 * a network is connected or connecting. Offline, it shows a message dialog with request code 10005
 * and returns the view without the child list or the refresh flag. Confirming that dialog opens
 * the library routes in MainActivity.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.avast.android.dialogs.iface.ISimpleDialogListener;

import app.util.SolleDorUtils;
import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.fragment.RouteListFragment;

public class ConnectionFragment extends BaseFragment implements ISimpleDialogListener {

   private LinearLayout infoLayout;
   private View hiddenView;

   @Override
   public void loadData() {
   }

   @Override
   public void bindData(Object data) {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.fragment_connection, container, false);

      setMainBarVisible(false);
      infoLayout = (LinearLayout) view.findViewById(R.id.infoLayout);
      // Looked up before the offline return, so onLoggedOutState can use it on either path.
      hiddenView = view.findViewById(R.id.hiddenView);

      if (!SolleDorUtils.isNetworkConnectedOrConnecting(requireContext())) {
         SolleDorUtils.showSimpleMessageDialog(getActivity(), this, R.string.connection_error_message, 10005);
         // Returning early skips setNeedsRefresh and the child fragment, so no route list is added
         // while offline.
         return view;
      }

      setNeedsRefresh(true);

      Bundle bundle = new Bundle();
      bundle.putInt("loadFrom", 4);
      RouteListFragment routeListFragment = RouteListFragment.newInstance(bundle);
      replaceFragment(getChildFragmentManager(), routeListFragment);

      return view;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onLoggedOutState() {
      hiddenView.setVisibility(View.GONE);
   }

   @Override
   public void onNegativeButtonClicked(int requestCode) {

   }

   @Override
   public void onNeutralButtonClicked(int requestCode) {

   }

   @Override
   public void onPositiveButtonClicked(int requestCode) {
      // Only request code 10005, the offline dialog, has an action; other codes do nothing.
      switch (requestCode) {
         case 10005:
            ((MainActivity) getActivity()).openLibraryRoutes();
            break;
      }
   }
}
