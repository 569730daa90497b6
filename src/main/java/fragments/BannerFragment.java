/*
 * Builds the banner screen: it hides the main bar, hosts a child RouteListFragment created with
 * loadFrom 3, and marks itself for refresh. A close icon hides the tip layout, and the footer is
 * hidden in the logged-out state.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.solledor.android.R;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.fragment.RouteListFragment;

public class BannerFragment extends BaseFragment {

   private View footerView;

   @Override
   public void loadData() {

   }

   @Override
   public void bindData(Object data) {

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.fragment_banner, container, false);


      setMainBarVisible(false);
      Bundle bundle = new Bundle();
      bundle.putInt("loadFrom", 3);
      RouteListFragment routeListFragment = RouteListFragment.newInstance(bundle);
      replaceFragment(getChildFragmentManager(), routeListFragment);
      final View tipView = view.findViewById(R.id.tipLayout);
      // Kept as a field because onLoggedOutState runs outside onCreateView and needs it.
      footerView = view.findViewById(R.id.footerContainer);
      view.findViewById(R.id.closeTipImageView).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            tipView.setVisibility(View.GONE);
         }
      });
      setNeedsRefresh(true);
      return view;
   }


   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onLoggedOutState() {
      // Relies on onCreateView having set footerView before this callback runs.
      footerView.setVisibility(View.GONE);
   }
}
