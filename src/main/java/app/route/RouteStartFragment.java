package app.route;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Tour;

import timber.log.Timber;

/**
 * Shows the current route's start point. It reuses the route detail layout and only fills its
 * description text view.
 */
public class RouteStartFragment extends BaseFragment {

  private static final String TAG = "SolleDor." + RouteStartFragment.class.getSimpleName();
  private TextView startPointText;


  public static RouteStartFragment newInstance() {
    RouteStartFragment fragment = new RouteStartFragment();
    return fragment;
  }

  @Override
  public void loadData() {
    Timber.tag(TAG).i("%s", "[invalidate]:");
    if (getActivity() == null) {
      return;
    }

    Tour tour = ((SolleDorApp) getActivity().getApplicationContext()).getAppState()
        .getCurrentRoute();
    startPointText.setText(tour.getStartPoint());

  }

  @Override
  public void bindData(Object data) {

  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View mainView = inflater.inflate(R.layout.fragment_route_detail, container, false);

    // The start point is written into the description_text view of the shared layout.
    startPointText = (TextView) mainView.findViewById(
        R.id.description_text);



    // Needs an attached activity here, and the application must be a SolleDorApp with a current
    // route. loadData sets the same text again later.
    Tour tour = ((SolleDorApp) getActivity().getApplicationContext()).getAppState()
        .getCurrentRoute();
    startPointText.setText(tour.getStartPoint());


    return mainView;
  }


  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
