package app.route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.navigation.ActivityNavigator;
import app.util.AppPrefs;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.IndoorPlayerActivity;
import me.solledor.android.activity.PlayerActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;

import timber.log.Timber;

/**
 * Shows the current route's start point. It reuses the route detail layout, fills its
 * description text view, and its start button plays the tour.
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
    mainView.findViewById(R.id.btn_start).setOnClickListener(v -> startTour());


    return mainView;
  }


  /**
   * Plays the tour from its first stop as the tour detail's player start does: the indoor player
   * for an indoor tour in sections, the outdoor one otherwise. The first playback ever also opens
   * the tutorial (on top of the player) once.
   */
  private void startTour() {
    Tour tour = getSession().getCurrentRoute();
    TourLocation first = tour.getLocations().get(0);
    getSession().setCurrentLocation(first);
    boolean indoor = tour.isIndoor() && tour.getSections() != null && tour.getSections().length > 0;
    startActivity(new Intent(getActivity(), indoor ? IndoorPlayerActivity.class : PlayerActivity.class)
        .putExtra("reloadPlayer", true).putExtra("id", first.getId())
        .putExtra("index", first.getIndex()).putExtra("clipUrl", first.getClipUrl()));
    if (AppPrefs.isFirstTimePlayback()) {
      AppPrefs.setFirstTimePlayback(false);
      ActivityNavigator.openTutorial(requireActivity());
    }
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
