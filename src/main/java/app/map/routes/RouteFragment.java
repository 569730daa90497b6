/*
 * Shows a list of tours with a matching Mapbox map of pins, in one of several modes chosen by the
 * integer `loadFrom` from the fragment arguments. `onAttach` reads the arguments, builds the
 * `RouteListPresenter` and the adapter, and picks the session list that backs the display.
 * `onActivityCreated` then calls `onRefresh`, which sends a mode-specific request through the
 * presenter. The presenter answers through `bindData` or `loadData`, which update the adapter, the
 * session lists, the count text and the pins. Scrolling near the bottom loads further pages, and a
 * result from the filter screen resets paging and reloads from page 1. Paging is driven by the
 * shared state `page`, `noMoreUpdate`, `displayedRoutes` and the loading view, which also works as
 * a lock.
 */
package app.map.routes;

import app.adapter.TourListAdapter;
import app.broadcast.ApiClient;
import app.handler.RouteListPresenter;
import app.util.AppPrefs;
import app.util.Analytics;
import app.util.FadeInImageListener;
import app.util.SolleDorUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapView;
import com.mapbox.maps.Style;
import com.mapbox.maps.plugin.annotation.AnnotationConfig;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.AnnotationType;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.activity.RouteListFilterActivity;
import me.solledor.android.activity.StartTourActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;
import me.solledor.android.model.event.RouteBookmark;
import me.solledor.android.util.WrapContentLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Also serves as the click listener and as the receiver for the simple-dialog buttons; dialogs are
 * told apart by the integer id passed to each button callback.
 */
public class RouteFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener {

  private static final String TAG = "SolleDor." + RouteFragment.class.getSimpleName();
  private MainActivity mainActivity;
  private TourListAdapter adapter;
  private LinearLayout container;
  private Bundle arguments;
  /**
   * Mode read in `onAttach` (default 0). It decides which request `onRefresh` sends, which session
   * list feeds the adapter, whether paging is remote or local, and the "Source" value in the
   * select analytics.
   */
  private int loadFrom;
  private String userKey;
  private int totalCount;
  /**
   * While true, the scroll listener requests no more pages. It is set when a page returns fewer
   * than 10 routes, by modes that fetch everything in one request, and from the response bundle in
   * `bindData`.
   */
  private boolean noMoreUpdate = false;
  protected String searchText = "";
  /**
   * Sent to the filter screen and cleared after the first successful filter result.
   */
  boolean isFirst = true;
  /**
   * Sent as "sort" with city requests and to the filter screen. Modes 3, 4 and 9 switch it to
   * "distance" in `onAttach`, and the filter result replaces it.
   */
  private String sortOrder = "rating";
  private final int noValue = -1;
  private RecyclerView recyclerView;
  private NestedScrollView scrollView;

  /**
   * Connectivity value used to build the current map fragment; `updateMapState` compares against
   * it to avoid rebuilding.
   */
  private boolean isOnline = false;
  private BaseFragment mapFragment = null;

  /**
   * One-based page number sent with paged requests. `loadNextPage` increments it and `resetPaging`
   * sets it back to 1; `bindData` replaces the list when it is 1 and appends otherwise.
   */
  private int page = 1;
  private int offset = 1;
  /**
   * Local window over the session route list for modes 10 and 11, grown by `showNextPage` in steps
   * of 10.
   */
  List<Tour> loadedRoutes = new ArrayList<>();

  private View listPanel;
  private View mapContainer;
  private ImageView mapButton;
  private ImageView listButton;
  private View backButton;

  private MapView mapView;
  private AnnotationPlugin annotationPlugin;
  /**
   * Stays null until the map style has loaded, so marker and camera updates before then are
   * skipped and are replayed in the style callback.
   */
  private PointAnnotationManager pointManager = null;
  /**
   * Reused buffer: `addMarkers` clears it and refills it with one option per displayed route
   * before each bulk create.
   */
  private final List<PointAnnotationOptions> pointOptions = new ArrayList<>();

  private TextView queryText;
  private TextView languageFilterText;
  private TextView transportFilterText;
  private View sortButton;
  private ImageView sortIcon;
  private View header;

  private View loadingView;

  private View filterButton;
  private AppCompatImageView filterIcon;
  private AppCompatTextView filterCountText;
  private AppCompatTextView countText;
  private View resultsView;

  /**
   * The list the adapter currently shows, used for pins and camera fitting. `onAttach` may point
   * it at a session list, so clearing it there also clears that session list.
   */
  private List<Tour> displayedRoutes = new ArrayList<>();
  /**
   * Set from outside through `setRoutes`; used only to compute the 1-based list position in the
   * select analytics.
   */
  private List<Tour> routes;

  /**
   * Rebuilds `DestinationMapFragment` in `map_container` from the shared arguments bundle. Once a
   * map fragment exists, it rebuilds only when the container is visible and the connectivity value
   * differs from the stored one. For example, a second tap on the map button with the same network
   * state returns early, while going from offline to online rebuilds the map.
   */
  private void updateMapState(boolean isOnline) {
    Timber.tag(TAG).i("mIsOnline = " + this.isOnline + " isOnline = " + isOnline);
    Timber.tag(TAG).i("mapFragment = " + mapFragment);
    if (mapFragment != null) {
      if (mapContainer.getVisibility() == View.VISIBLE) {
        if (this.isOnline == isOnline) return;
      } else {
        return;
      }
    }
    this.isOnline = isOnline;
    FragmentManager fm = mainActivity.getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    mapFragment = DestinationMapFragment.Companion.newInstance(arguments);
    ft.replace(R.id.map_container, mapFragment);
    // `commitAllowingStateLoss` lets the replace run even after the activity has saved its state;
    // in that case the transaction may be lost on restore.
    ft.commitAllowingStateLoss();
  }

  /**
   * Handles taps on list rows: the wishlist icon toggles a bookmark, and any other view opens the
   * tour.
   */
  TourListAdapter.OnTourClickListener itemClickListener = new TourListAdapter.OnTourClickListener() {

    @Override
    public void onItemClick(View view, int position) {

      // These guards drop taps whose position no longer fits the adapter's list, for example after
      // the list was replaced, and taps on pinned section header rows.
      if (adapter == null || adapter.getTours().isEmpty()) return;
      if (position < 0 || position >= adapter.getTours().size()) return;
      Tour item = adapter.getTours().get(position);
      if (item == null) return;
      if (item.isPinnedSection()) return;

      // Wishlist taps require a login. The row is updated locally first, then request 155 is sent
      // with `route_id` written into the fragment's own arguments bundle, where the key stays for
      // later requests.
      if (view.getId() == R.id.imageView_wishList) {
        if (!getSession().isLoggedIn()) {
          launchSignUp();
          return;
        }
        if (item.isWishListed()) {
          item.setWishListed(false);
        } else {
          item.setWishListed(context, true, item);
        }
        adapter.notifyItemChanged(position);
        arguments.putString("route_id", item.getId());
        presenter.deliver(155, arguments);
      } else {
        Bundle args = new Bundle();
        args.putString("id", String.valueOf(item.getId()));
        args.putInt("loadFrom", loadFrom);
        // The chosen tour is kept in the session; the intents below carry only a "source" extra.
        getSession().setCurrentRoute(item);
        // A downloaded tour goes straight to `startTour` unless it is flagged as a redeemed
        // download, in which case the detail screen opens as it does for tours that are not
        // downloaded.
        if (item.isDownloaded()) {
          if (AppPrefs.isRedeemedDownloadTour(item.getId())) {
            Intent i = new Intent(context, RouteDetailActivity.class);
            i.putExtra("source", "Destination List");
            startActivity(i);
          } else {
            startTour();
          }
        } else {
          Intent i = new Intent(context, RouteDetailActivity.class);
          i.putExtra("source", "Destination List");
          startActivity(i);
        }

        // The position is `indexOf` plus 1, so the third row logs 3 and a tour absent from the
        // list logs 0. For modes 0, 2 and 4 it is added only when `setRoutes` supplied a non-empty
        // list.
        JSONObject eventInfo = new JSONObject();
        try {
          eventInfo.put("Name", item.getTitle());
          eventInfo.put("Featured Tour", item.isFeaturedTour());
          switch (loadFrom) {
            case 0:
              eventInfo.put("Source", "City List");
              if (routes != null && routes.size() > 0) {
                eventInfo.put("Position in list", routes.indexOf(item) + 1);
              }
              break;
            case 1:
              eventInfo.put("Source", "Author Screen");
              eventInfo.put("Position in list", getSession().getCurrentAuthor().getRoutes().indexOf(item) + 1);
              break;
            case 3:
              eventInfo.put("Source", "Downloaded");
              eventInfo.put("Position in list", getSession().getDownloadedRouteList().indexOf(item) + 1);
              break;
            case 4:
              eventInfo.put("Source", "Purchased");
              if (routes != null && routes.size() > 0) {
                eventInfo.put("Position in list", routes.indexOf(item) + 1);
              }
              break;
            case 2:
              eventInfo.put("Source", "Explore");
              if (routes != null && routes.size() > 0) {
                eventInfo.put("Position in list", routes.indexOf(item) + 1);
              }
              break;
          }
        } catch (JSONException e) {
          Timber.tag(TAG).e(e, e.getMessage());
        }
        Amplitude.getInstance().logEvent("Select Tour", eventInfo);
      }
    }
  };

  TourListAdapter.OnWishListListener filterListener = new TourListAdapter.OnWishListListener() {
    @Override
    public void onWishListToggled(Boolean isWishList, String destination) {
    }
  };

  public RouteFragment() {
  }

  /**
   * With `isApplied` false, the filters are reset to defaults: every language index whose code
   * matches the user's language or "en" is selected. For example, a list [de, en, fr] with user
   * language de selects {0, 1}. The labels never change; only their colour (white or secondary)
   * shows the state. The badge shows the total selection count, so two languages and one transport
   * show "3".
   */
  @SuppressLint("SetTextI18n")
  private void updateFilterViews(boolean isApplied) {
    if (!isApplied) {
      getSession().getLanguageFilter().clear();
      getSession().getTransportFilter().clear();
      String language = AppPrefs.getUserLanguageCode();
      if (language != null && !TextUtils.isEmpty(language)) {
        for (int i = 0; i < getSession().getLanguageList().size(); i++) {
          String code = getSession().getLanguageList().get(i).getCode();
          if (code.equals(language) || code.equals("en")) {
            getSession().getLanguageFilter().add(i);
          }
        }
      }
    }
    boolean isChecked = false;
    if (getSession().getLanguageFilter().size() > 0) {
      languageFilterText.setText(getString(R.string.text_language));
      languageFilterText.setTextColor(getContext().getResources().getColor(R.color.white));
      isChecked = true;
    } else {
      languageFilterText.setText(getString(R.string.text_language));
      languageFilterText.setTextColor(getContext().getResources().getColor(R.color.secondaryTextColor));
    }
    if (getSession().getTransportFilter().size() > 0) {
      transportFilterText.setText(getString(R.string.text_transportation));
      transportFilterText.setTextColor(getContext().getResources().getColor(R.color.white));
      isChecked = true;
    } else {
      transportFilterText.setText(getString(R.string.text_transportation));
      transportFilterText.setTextColor(getContext().getResources().getColor(R.color.secondaryTextColor));
    }
    if (!isChecked) {
      filterCountText.setVisibility(View.GONE);
      filterButton.setBackgroundResource(R.drawable.filter_button);
      filterIcon.setColorFilter(ContextCompat.getColor(getContext(),
          R.color.secondaryTextColor));
    } else {
      filterCountText.setText(
          String.valueOf(getSession().getLanguageFilter().size() + getSession().getTransportFilter().size()));
      filterCountText.setVisibility(View.VISIBLE);
      filterButton.setBackgroundResource(
          R.drawable.filter_button_selected);
      filterIcon.setColorFilter(ContextCompat.getColor(getContext(),
          R.color.white));
    }
  }

  @Override
  public void onClick(View v) {

  }

  /**
   * A signed-out user is sent to sign-up for a result instead. Nothing is sent unless the fragment
   * arguments hold a `city_id`. Following sends request 162 and tracks the follow in both
   * analytics calls; unfollowing sends request 163 only.
   */
  private void setCityFollowed(Boolean isUserFollowed, String name) {
    if (!getSession().isLoggedIn()) {
      SolleDorUtils.startSignUpForResult(getActivity(), 1, 10015);
      return;
    }
    Bundle data = new Bundle();
    String cityId = null;
    Bundle args = getArguments();
    if (args != null) {
      cityId = getArguments().getString("city_id", null);
    }
    if (cityId == null) return;
    if (isUserFollowed) {
      data.putString("city_id", cityId);
      presenter.deliver(162, data);
      Analytics.INSTANCE.trackDestinationFollow("Destination List", name);
      AppBaseActivity activity = (AppBaseActivity) getActivity();
      activity.trackEvent(true, "Follow");
    } else {
      data.putString("city_id", cityId);
      presenter.deliver(163, data);
    }
  }

  /**
   * Replaces every pin with one per non-null displayed route. The pin's data is the route's index
   * parsed as a JSON number; for example, index 3 becomes `JsonPrimitive` 3, so a pin can be
   * mapped back to its row in `displayedRoutes`. Null routes are skipped, so the stored indexes
   * can have gaps.
   */
  private void addMarkers() {
    if (pointManager == null) return;
    if (displayedRoutes == null || displayedRoutes.isEmpty()) return;
    pointManager.deleteAll();
    pointOptions.clear();
    for (int i = 0, size = displayedRoutes.size(); i < size; i++) {
      Tour route = displayedRoutes.get(i);
      if (route == null) continue;
      Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_map_pin_red);
      PointAnnotationOptions options = new PointAnnotationOptions()
          .withPoint(Point.fromLngLat(route.getLongitude(), route.getLatitude()))
          .withData(new Gson().fromJson(String.valueOf(i), JsonElement.class))
          .withIconImage(bitmap);
      pointOptions.add(options);
    }
    pointManager.create(pointOptions);
  }

  /**
   * Called only from the style-loaded callback; until then `pointManager` stays null.
   */
  private void createPointManager() {
    AnnotationConfig annotationConfig = new AnnotationConfig();
    pointManager = (PointAnnotationManager) annotationPlugin.createAnnotationManager(AnnotationType.PointAnnotation, annotationConfig);
  }

  /**
   * scroll 제스처 할때 발생하는 이벤트 리스너
   */
  private void addScrollListener() {
    // A page is loaded once the bottom of the content, less 300 px, is at or above the bottom of
    // the viewport. For example, with a child bottom of 2000, a view height of 1200 and `scrollY`
    // 500, diff = 1700 - 1700 = 0, which triggers a load. The visible loading view blocks further
    // triggers until a response hides it.
    scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {
        if (scrollView != null && !noMoreUpdate && loadingView.getVisibility() == View.GONE) {
          View view = scrollView.getChildAt(0);
          int diff = (view.getBottom() - 300) - (scrollView.getHeight() + scrollView.getScrollY());
          if (diff <= 0) {
            loadNextPage();
            loadingView.setVisibility(View.VISIBLE);
          }
        }
      }
    });
  }

  private void onFollowChanged(Boolean isUserFollowed, String name) {
    setCityFollowed(isUserFollowed, name);
  }

  /**
   * Advances `page`, then acts after a 1 s delay on the looper of the calling thread. Modes 10 and
   * 11 reveal the next 10 routes already in the session; every other mode re-runs `onRefresh`,
   * which sends the new page number.
   */
  private void loadNextPage() {
    page++;
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        switch (loadFrom) {
          case 10:
          case 11:
            showNextPage(false);
            break;
          default:
            onRefresh();
            break;
        }
      }
    }, 1000);
  }

  /**
   * 근처 바로 재생 할수 있는 투어 데이터 가져오기
   */
  private void loadNearbyRoutes() {
    // Fixed 250 km radius, 10 per page, centred on the session's last known location. It uses the
    // nearby language code, not the language filter string, and sends request 145.
    Bundle data = new Bundle();
    data.putString("radius", "250");
    data.putString("page", String.valueOf(page));
    data.putString("per_page", String.valueOf(10));
    data.putString("unit", "km");
    data.putString("languages", getSession().getLanguageCodeByNearby());
    data.putString("transports", getSession().getTransportFilterString());
    data.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
    data.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
    presenter.deliver(145, data);
    noMoreUpdate = false;
  }

  /**
   * `onAttach` reads these arguments without a null check, so `args` must not be null; a missing
   * "loadFrom" means mode 0.
   */
  public static RouteFragment newInstance(Bundle args) {
    RouteFragment fragment = new RouteFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private void goBack() {
    Timber.tag(TAG).d("onBackImplement");
    FragmentManager fm = getParentFragmentManager();
    fm.popBackStack();
  }

  private void refreshDownloads() {
    presenter.deliver(132, null);
  }

  /**
   * Does nothing until the style has loaded. The camera is fitted before the pins are rebuilt, and
   * both read `displayedRoutes`.
   */
  private void updateMap() {
    if (pointManager != null) {
      fitCameraToRoutes();
      addMarkers();
    }
  }

  private void loadCityRoutes() {
    // "q" defaults to "All" and is also shown as the header query text.
    String city = arguments.getString("q", "All");
    Timber.tag(TAG).d("[onReloadData] city name is " + city);
    if (city.contains("Dubai")) {
      String language = AppPrefs.getUserLanguageName();
      Timber.tag(TAG).d("[onReloadData] languageName is " + language);
      arguments.putString("language_code", language);
    }
    // These keys are written into the fragment arguments, so values stay in the bundle between
    // requests. The same bundle is passed to DestinationMapFragment.newInstance.
    arguments.putString("search_route", searchText);
    arguments.putString("languages", getSession().getLanguageFilterString());
    arguments.putString("transports", getSession().getTransportFilterString());
    arguments.putString("page", String.valueOf(page));
    arguments.putString("per_page", String.valueOf(10));
    arguments.putString("sort", sortOrder);
    // The radius is 25000 in the unit from the preferences, and the whole arguments bundle goes
    // out as request 102.
    arguments.putString("radius", "25000");
    arguments.putString("unit", AppPrefs.getUnit());
    arguments.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
    arguments.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
    presenter.deliver(102, arguments);
    noMoreUpdate = false;
  }

  /**
   * Clearing the session route list also clears `displayedRoutes` whenever `onAttach` pointed it
   * at that list.
   */
  private void resetPaging() {
    page = 1;
    noMoreUpdate = false;
    getSession().getRouteList().clear();
  }

  /**
   * Signed-out users get an alert instead. The filter screen receives the current sort, the
   * requested type and `isFirst`, and its result arrives in `sortLauncher`.
   */
  private void openFilter(String type) {
    if (!getSession().isLoggedIn()) {
      SolleDorUtils.showAlertDialog(requireContext(), "", getString(R.string.msg_login_needed));
      return;
    }
    Intent intent = new Intent(getActivity(), RouteListFilterActivity.class);
    intent.putExtra("sort", sortOrder);
    intent.putExtra("type", type);
    intent.putExtra("isFirst", isFirst);
    sortLauncher.launch(intent);
  }

  /**
   * Modes 9 and 12 to 14 hide the results row; modes 10 and 11 also hide the header; other modes
   * leave both as laid out.
   */
  private void updateHeaderVisibility() {
    switch (loadFrom) {
      case 9:
      case 12:
      case 13:
      case 14:
        resultsView.setVisibility(View.GONE);
        break;
      case 10:
      case 11:
        resultsView.setVisibility(View.GONE);
        header.setVisibility(View.GONE);
        break;
      default:
        break;
    }
  }

  /**
   * Fits the camera to every non-null displayed route with 50 px padding on each side. If the
   * fitted zoom is above 15 (for example 18 for pins that lie close together), only the zoom is
   * then set to 15.
   */
  private void fitCameraToRoutes() {
    if (mapView == null) return;
    if (displayedRoutes == null || displayedRoutes.isEmpty()) return;
    ArrayList<Point> points = new ArrayList<>();
    for (int i = 0; i < displayedRoutes.size(); i++) {
      Tour r = displayedRoutes.get(i);
      if (r != null) points.add(Point.fromLngLat(r.getLongitude(), r.getLatitude()));
    }
    EdgeInsets edgeInsets = new EdgeInsets(50, 50, 50, 50);
    CameraOptions cameraOptions = mapView.getMapboxMap().cameraForCoordinates(points, edgeInsets, null, null);
    mapView.getMapboxMap().setCamera(cameraOptions);
    double zoom = mapView.getMapboxMap().getCameraState().getZoom();
    if (zoom > 15) {
      CameraOptions cameraOptions1 = new CameraOptions.Builder().zoom(15.0).build();
      mapView.getMapboxMap().setCamera(cameraOptions1);
    }
  }

  public void setRoutes(List<Tour> data) {
    this.routes = data;
  }

  private void showShareDialog() {
  }

  public String getSortOrder() {
    return sortOrder;
  }

  /**
   * With GPS off, dialog 10001 is shown instead; its positive button opens the location settings
   * in `onPositiveButtonClicked`. On releases below Android Q, a missing fine-location grant leads
   * to a permission request with code 12 and a return, so the tour screen opens only on a later
   * call.
   */
  public void startTour() {
    if (!SolleDorUtils.isGpsProviderEnabled(getActivity())) {
      SolleDorUtils.showSimpleDialog(getActivity(), this, null, getString(R.string.msg_need_gps), getString(R.string.btn_settings), null, getString(R.string.btn_cancel), 10001);
      return;
    }
    if (getContext() != null && getActivity() != null) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        if (ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setCancelable(true);
            alertDialog.setTitle(getString(R.string.ttl_location_permission));
            alertDialog.setMessage(getString(R.string.location_background_permission));
            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12);
              }
            });
            alertDialog.create().show();
          } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                12);
          }
          return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
          alertDialog.setCancelable(false);
          alertDialog.setTitle(getString(R.string.ttl_location_permission));
          alertDialog.setMessage(getString(R.string.location_background_permission));
          alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              ActivityCompat.requestPermissions(getActivity(),
                  new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                  12);
            }
          });
          alertDialog.create().show();
          return;
        }
      }

      Intent i = new Intent(mainActivity, StartTourActivity.class);
      startActivity(i);
    }
  }

  /**
   * Mode 3 shows the downloaded list and every other mode the session route list; `refreshAdapter`
   * then syncs `displayedRoutes` and the pins.
   */
  @Override
  public void loadData() {
    Timber.tag(TAG).i("%s", "[invalidate]:");
    if (getContext() == null) return;
    if (loadFrom == 3) {
      adapter.setTours(getSession().getDownloadedRouteList());
    } else {
      adapter.setTours(getSession().getRouteList());
    }
    refreshAdapter();
    showShareDialog();
  }

  /**
   * Presenter callback with two shapes. A `Bundle` carries "total_count" and "noMoreUpdate" while
   * the routes are read from the session. A `StatsResponse` carries one page of routes. Both paths
   * end by hiding the loading view, which re-enables scroll paging.
   */
  @Override
  public void bindData(Object param) {
    Timber.tag(TAG).d("%s", "[invalidate](Object param):");
    if (param instanceof Bundle) {
      Bundle bundle = (Bundle) param;
      // In download mode a `Bundle` response only clears the downloaded list and asks for it again
      // through `refreshDownloads`.
      if (loadFrom == 3) {
        if (getSession() == null) return;
        getSession().getDownloadedRouteList().clear();
        adapter.setTours(getSession().getDownloadedRouteList());
        refreshDownloads();
      } else if (loadFrom == 10
          || loadFrom == 11) {
        totalCount = bundle.getInt("total_count");
        noMoreUpdate = bundle.getBoolean("noMoreUpdate");
        showNextPage(true);
      } else {
        totalCount = bundle.getInt("total_count");
        noMoreUpdate = bundle.getBoolean("noMoreUpdate");
        Timber.tag(TAG)
            .d("%s total count %d and no more update %b", "[invalidate](Object param):", totalCount, noMoreUpdate);
        adapter.setTours(getSession().getRouteList());
        updateMap();
        countText.setText(String.format("(%d)", getSession().getRouteList().size()));
        refreshAdapter();
      }
    } else if (param instanceof StatsResponse) {
      StatsResponse data = (StatsResponse) param;
      // A page with fewer than 10 routes is the last one. For example, if page 2 returns 7 routes,
      // they are appended and no further page is requested.
      if (data.getRoutes().size() < 10) {
        noMoreUpdate = true;
      }
      // Page 1 replaces the adapter contents (with cities) and the session list. Later pages are
      // appended in place to the adapter's list, which is then stored back into the session.
      if (page == 1) {
        countText.setText(String.format("(%d)", data.getTotalCount()));
        adapter.setToursAndFollowing(data.getRoutes(), data.getCities());
        refreshAdapter();
        getSession().setRouteList(data.getRoutes());
        if (!data.getRoutes().isEmpty()) {
          resultsView.setVisibility(View.VISIBLE);
        } else {
          resultsView.setVisibility(View.GONE);
        }
      } else {
        List<Tour> routes = adapter.getTours();
        routes.addAll(data.getRoutes());
        refreshAdapter();
        getSession().setRouteList(adapter.getTours());
      }
    }
    loadingView.setVisibility(View.GONE);
    showShareDialog();
  }

  /**
   * Pages through the session route list locally, 10 at a time. `reset` starts again from zero.
   * For example, with 25 routes and 10 already shown, 15 remain, so entries 10 to 19 are added; on
   * the next call 5 remain, so entries 20 to 24 are added. If exactly 10 remain, the `else` loop
   * adds all of them.
   */
  public void showNextPage(boolean reset) {

    if (reset) {
      loadedRoutes.clear();
    }
    // `List.remove(Object)` drops only the first null entry, if there is one.
    loadedRoutes.remove(null);
    List<Tour> loadList = getSession().getRouteList();
    int pages = 10;
    int size = loadList.size() - loadedRoutes.size();
    if (size > 10) {
      int length = loadedRoutes.size();
      for (int i = 0; i < pages; i++) {
        loadedRoutes.add(loadList.get(i + length));
      }
    } else {
      for (int i = loadedRoutes.size(); i < loadList.size(); i++) {
        loadedRoutes.add(loadList.get(i));
      }
    }
    adapter.setTours(loadedRoutes);

    updateMap();
    countText.setText(String.format("(%d)", getSession().getRouteList().size()));
    loadingView.setVisibility(View.GONE);
    refreshAdapter();
  }

  @Override
  protected void resetMainUi() {
    mainActivity.setActionBarVisible(false);
    mainActivity.setToolbarVisible(false);
  }

  /**
   * Points `displayedRoutes` at the adapter's list, so the pins and camera always follow what the
   * list shows.
   */
  public void refreshAdapter() {
    if (adapter != null) {
      displayedRoutes = adapter.getTours();
      updateMap();
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The first load runs here, after `onCreateView`, because `onRefresh` touches the loading
    // view.
    onRefresh();
  }

  /**
   * The context must be a `MainActivity`, since it is cast directly. The presenter, the event bus
   * registration, the mode setup and the adapter all have to exist before `onCreateView` binds the
   * adapter.
   */
  @Override
  public void onAttach(Context context) {
    Timber.tag(TAG).d("[onAttach]:");
    super.onAttach(context);
    mainActivity = (MainActivity) context;

    arguments = getArguments();
    loadFrom = arguments.getInt("loadFrom", 0);
    Timber.tag(TAG).d("RouteFragment loadFrom=" + loadFrom);
    presenter = new RouteListPresenter(this, getSession(), loadFrom);

    if (!ApiClient.eventBus.isRegistered(this)) {
      ApiClient.eventBus.register(this);
    }

    userKey = AppPrefs.getUserId();
    // Filters are cleared here and restored to defaults by `updateFilterViews(false)` in
    // `onCreateView`.
    getSession().getLanguageFilter().clear();
    getSession().getTransportFilter().clear();
    switch (loadFrom) {
      // Cases 4 and 9 set distance sorting and then fall through on purpose, sharing the cleared
      // session route list with cases 0, 2, 7, 8 and 10 to 14.
      case 4:
      case 9:
        sortOrder = "distance";
      case 0:
      case 2:
      case 7:
      case 8:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
        displayedRoutes = getSession().getRouteList();
        displayedRoutes.clear();
        break;
      case 1:
        if (getSession() != null && getSession().getCurrentAuthor() != null) {
          displayedRoutes = getSession().getCurrentAuthor().getRoutes();
        } else return;
        break;
      case 3:
        sortOrder = "distance";
        displayedRoutes = getSession().getDownloadedRouteList();
        displayedRoutes.clear();
        break;
      default:
        break;
    }
    // The wishlist listener forwards city follow toggles to `setCityFollowed`.
    adapter = new TourListAdapter(getContext(), displayedRoutes, itemClickListener, loadFrom, true);
    adapter.setWishListListener((isWishList, destination) -> onFollowChanged(isWishList, destination));

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_destination_list_map, container, false);
    this.container = v.findViewById(R.id.list_container);
    listPanel = v.findViewById(R.id.list_panel);
    View mapOverlay = v.findViewById(R.id.map_overlay);
    resultsView = v.findViewById(R.id.results_view);
    scrollView = v.findViewById(R.id.scrollView);
    filterCountText = v.findViewById(R.id.filter_count);
    filterButton = v.findViewById(R.id.filter_button);
    filterIcon = v.findViewById(R.id.filter_icon);
    recyclerView = v.findViewById(R.id.recycler_view);
    // The listener reads `loadingView` only when a scroll happens, which is after it is assigned
    // below.
    addScrollListener();

    languageFilterText = v.findViewById(R.id.btn_language_filter);
    transportFilterText = v.findViewById(R.id.btn_transport_filter);
    sortButton = v.findViewById(R.id.btn_sort);

    mapView = v.findViewById(R.id.map_box_view);
    countText = v.findViewById(R.id.count);
    // The annotation plugin is looked up by its id string; `createPointManager` later uses it.
    annotationPlugin = mapView.getPlugin("MAPBOX_ANNOTATION_PLUGIN_ID");
    loadingView = v.findViewById(R.id.loadingView);

    v.findViewById(R.id.floating_documentbox).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Toast.makeText(getActivity().getBaseContext(), R.string.msg_document_box, Toast.LENGTH_SHORT).show();
      }
    });

    // The style loads asynchronously; only in this callback do the point manager, camera fit and
    // pins get created, using whatever `displayedRoutes` holds by then.
    mapView.getMapboxMap().loadStyleUri(getString(R.string.map_style_url), new Style.OnStyleLoaded() {
      @Override
      public void onStyleLoaded(@NonNull Style style) {
        createPointManager();
        fitCameraToRoutes();
        addMarkers();
      }
    });

    sortIcon = v.findViewById(R.id.sort_icon);

    header = v.findViewById(R.id.header);

    mapContainer = v.findViewById(R.id.map_container);
    mapButton = v.findViewById(R.id.map);
    listButton = v.findViewById(R.id.list);

    queryText = v.findViewById(R.id.txt_query);
    backButton = v.findViewById(R.id.back_button);
    queryText.setText(arguments.getString("q"));
    languageFilterText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openFilter("language");
      }
    });

    transportFilterText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openFilter("transport_type");
      }
    });
    sortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openFilter("sort");
      }
    });
    // The filter button and the sort button both open the filter screen with type "sort".
    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openFilter("sort");
      }
    });

    // Shows the map container before calling `updateMapState`, whose visibility check depends on
    // that order.
    mapButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listPanel.setVisibility(View.GONE);
        mapContainer.setVisibility(View.VISIBLE);
        updateMapState(SolleDorUtils.isNetworkConnected(getActivity()));
        mapButton.setVisibility(View.GONE);
        listButton.setVisibility(View.VISIBLE);
      }
    });
    listButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listPanel.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.GONE);
        mapButton.setVisibility(View.VISIBLE);
        listButton.setVisibility(View.GONE);
        // Returning to the list re-fits the camera and redraws the pins on the embedded map view.
        updateMap();
      }
    });
    // A tap on the overlay over the small map behaves like a tap on the map button.
    mapOverlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mapButton.performClick();
      }
    });

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goBack();
      }
    });

    final WrapContentLinearLayoutManager contentLinearLayoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(contentLinearLayoutManager);
    recyclerView.setAdapter(adapter);
    updateFilterViews(false);
    updateHeaderVisibility();
    return v;
  }

  /**
   * Registered as a field initializer, so registration happens when the fragment is constructed,
   * which the Activity Result API requires (before the fragment is created).
   */
  ActivityResultLauncher<Intent> sortLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
          if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent1 = result.getData();
            isFirst = false;
            sortOrder = intent1.getStringExtra("sort");
            // "rating" shows the star icon and turns the featured flag on; any other sort shows
            // the location icon and turns it off.
            if (sortOrder.equals("rating")) {
              sortIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.star));
              adapter.setFeaturedFlag(true);

            } else {
              sortIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.location));
              adapter.setFeaturedFlag(false);

            }
            // The filter views are refreshed without resetting the session filters, paging
            // restarts at page 1, and the list is fetched again.
            updateFilterViews(true);
            resetPaging();
            onRefresh();
          }
        }
      });

  /**
   * Unregisters from the event bus that `onAttach` registered with, clears the shared static set
   * of URIs that have already faded in, and resets the main activity's spinner and network state.
   * The map view is destroyed after `super.onDestroy()`.
   */
  @Override
  public void onDestroy() {
    ApiClient.eventBus.unregister(this);
    FadeInImageListener.displayedUris.clear();
    mainActivity.setSpinnerVisible(false);
    mainActivity.setNetworkState(false);
    super.onDestroy();
    if (mapView != null) mapView.onDestroy();
  }

  /**
   * Bookmark changes posted on the event bus update the matching row's wishlist state.
   */
  @Subscribe
  public void onEvent(RouteBookmark event) {
    System.out.println("-onEvent------ChangeBookmarkEvent---------" + event);
    adapter.setTourWishListed(event.getRouteId(), event.isBookmark());
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) mapView.onLowMemory();
  }

  /**
   * Dialog 10000 in download mode is marked as already checked. Dialog 10018 logs "Share Now" with
   * type "Later".
   */
  @Override
  public void onNegativeButtonClicked(int id) {
    if (id == 10000) {
      if (loadFrom == 3) {
        getSession().setCheckedDownloadAlready(true);
      }
    } else if (id == 10018) {
      JSONObject eventInfo = new JSONObject();
      try {
        eventInfo.put("Type", "Later");
      } catch (JSONException e) {
        Timber.tag(TAG).e(e, e.getMessage());
      }
      Amplitude.getInstance().logEvent("Share Now", eventInfo);
    }
  }

  @Override
  public void onNeutralButtonClicked(int id) {
    // Dialog 10018 opens the tour code list if the fragment is still added, turns the share dialog
    // off, and logs type "Now".
    if (id == 10018) {
      if (isAdded()) {
        ((MainActivity) getActivity()).openTourCodeList();
      }
      AppPrefs.setShowShareDialog(false);
      JSONObject eventInfo = new JSONObject();
      try {
        eventInfo.put("Type", "Now");
      } catch (JSONException e) {
        Timber.tag(TAG).e(e, e.getMessage());
      }
      Amplitude.getInstance().logEvent("Share Now", eventInfo);
    }
  }

  /**
   * Dialog 10000 in download mode opens the download manager with downloadType 3. Dialog 10018
   * turns the share dialog off and logs "Cancel". Dialog 10028 reloads downloads, and dialog 10001
   * opens the location settings.
   */
  @Override
  public void onPositiveButtonClicked(int id) {
    Timber.tag(TAG).d("loadFrom = " + loadFrom);
    Timber.tag(TAG).d("requestCode = " + id);
    if (id == 10000) {
      if (loadFrom == 3 && isAdded()) {
        Bundle data = new Bundle();
        data.putInt("downloadType", 3);
        Intent i = new Intent(getActivity(), DownloadManagerActivity.class);
        i.putExtras(data);
        getActivity().startActivity(i);
        getSession().setCheckedDownloadAlready(true);
      }
    } else if (id == 10018) {
      AppPrefs.setShowShareDialog(false);
      JSONObject eventInfo = new JSONObject();
      try {
        eventInfo.put("Type", "Cancel");
      } catch (JSONException e) {
        Timber.tag(TAG).e(e, e.getMessage());
      }
      Amplitude.getInstance().logEvent("Share Now", eventInfo);
    } else if (id == 10028) {
      refreshDownloads();
    } else if (id == 10001) {
      SolleDorUtils.openLocationSettings(getActivity());
    }
  }

  /**
   * BroadcastReceiver 를 수신한 경우
   */
  public void onReceiveDownloadState(Intent intent) {
    Timber.tag(TAG).d("[onReceiveDownloadState]:");
    Timber.tag(TAG).d("intent.getAction() = " + intent.getAction());
    Timber.tag(TAG).d("loadFrom = " + loadFrom);
    if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE")) {
      if (loadFrom != 3) {
        refreshAdapter();
      } else {
        int downloadState = intent.getIntExtra("downloadState", 0);
        if (8 == downloadState) {
          refreshDownloads();
        }
      }
    } else if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_SHOW_SHARE_DIALOG")) {
      showShareDialog();
    } else if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_SIGNED_OUT")) {
      if (loadFrom == 3) {
        refreshDownloads();
      } else if (loadFrom == 4) {
        presenter.deliver(119, null);
      }
    }
  }

  @Subscribe
  public void onReceiveEventBus(Intent intent) {
  }

  @Override
  public void onResume() {
    super.onResume();
    mainActivity.setActionBarVisible(false);
  }

  /**
   * `onStart`, `onStop`, `onLowMemory` and `onDestroy` are forwarded to the `MapView`, which is
   * created in the layout and has no owner of its own.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (mapView != null) mapView.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mapView != null) mapView.onStop();
  }

  /**
   * Shows the loading view, then sends the request for the current mode. Modes that fetch a whole
   * list at once (3, 4, 10, 11 and 12) set `noMoreUpdate` so that scrolling stops paging; for
   * modes 10 and 11, `bindData` later replaces the flag with the bundle's value.
   */
  @Override
  public void onRefresh() {
    Timber.tag(TAG).d("[onReloadData]");
    loadingView.setVisibility(View.VISIBLE);
    Bundle data;
    switch (loadFrom) {
      case 0:
      case 2:
      case 7:
      case 8:
        if (arguments == null) return;
        loadCityRoutes();
        break;
      case 9:
      case 14:
        if (arguments == null) return;
        loadNearbyRoutes();
        break;
      // Author routes are already in the session from `onAttach`, so nothing is fetched; only the
      // waiting state is cleared.
      case 1:
        presenter.dismissWaitingDialog();
        loadingView.setVisibility(View.GONE);
        return;
      case 3:
        getSession().getDownloadedRouteList().clear();
        adapter.setTours(getSession().getDownloadedRouteList());
        refreshDownloads();
        noMoreUpdate = true;
        break;
      case 4:
        getSession().getRouteList().clear();
        adapter.setTours(getSession().getRouteList());
        presenter.deliver(119, null);
        noMoreUpdate = true;
        break;
      case 10:
        data = new Bundle();
        // Modes 10 and 11 fetch up to 200 routes in one request and then reveal them 10 at a time
        // through `showNextPage`.
        data.putString("limit", "200");
        presenter.deliver(141, data);
        noMoreUpdate = true;
        break;
      case 11:
        data = new Bundle();
        data.putString("limit", "200");
        presenter.deliver(142, data);
        noMoreUpdate = true;
        break;
      case 12:
        data = new Bundle();
        data.putString("limit", "100");
        data.putString("languages", getSession().getLanguageCode());
        presenter.deliver(146, data);
        noMoreUpdate = true;
        break;
      case 13:
        if (arguments == null) return;
        loadCityRoutes();
        break;
    }
  }
}
