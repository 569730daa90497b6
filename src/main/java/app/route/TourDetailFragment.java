/*
 * Shows one tour's detail screen inside the route detail activity and handles what the user can do
 * from it: paying or redeeming credits, downloading, rating, sharing, bookmarking, getting
 * directions and starting playback. Tour state is read from the session's current route.
 * populateData and updateDownloadState paint the header and the action button from it, and the
 * action button's click handler later branches on the very text updateDownloadState wrote. Server
 * requests go through the presenter created in onAttach, and their results come back through
 * loadData and bindData. Event-bus events, a connectivity receiver, and activity and permission
 * results also feed changes back in. A tabbed pager holds the detail sub-fragments, and a map
 * fragment is swapped into the map container when needed.
 */
package app.route;

import app.adapter.TitledFragmentPagerAdapter;

import app.handler.RouteDetailHandler;

import app.filter.LibraryFragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.Amplitude;
import com.android.billingclient.api.Purchase;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import app.camera.PreviewMapFragment;

import java.util.ArrayList;
import java.util.List;

import app.broadcast.ApiClient;

import fragments.AccountInfoFragment;
import fragments.ProfileInfoFragment;

import me.solledor.android.R;
import me.solledor.android.activity.AuthorDetailActivity;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.activity.EndOfTourActivity;
import me.solledor.android.activity.IndoorPlayerActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.PlayerActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.activity.StartTourActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.fragment.RouteListFragment;
import me.solledor.android.model.City2;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.UserProfile2;
import me.solledor.android.model.event.EmptyEvent;
import me.solledor.android.model.event.PlaceholderEvent;
import me.solledor.android.model.event.RouteBookmark;
import me.solledor.android.service.AppOverlayMusicPlayerService;
import me.solledor.android.widget.EnhancedWrapContentViewPager;
import me.solledor.android.widget.RatingBarVectorFix;

import app.util.AnalyticsTracker;
import app.util.BranchEvents;
import app.util.AppPrefs;
import app.util.FadeInImageListener;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Lifecycle order matters here. onAttach sets activity, arguments, presenter and loadFrom. Then
 * onCreateView builds the pager and calls initViews, which already reads the session route and
 * calls into the activity. Finally onActivityCreated asks the presenter for the tour through
 * onRefresh.
 */
public class TourDetailFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener, RouteDetailFragment2.RouteDetailListener {

	private static final String TAG = "SolleDor." + TourDetailFragment.class.getSimpleName();
	/**
	 * Host activity, cast from the attaching context in onAttach; attaching to any other activity
	 * type fails there with a ClassCastException. Almost every method below dereferences it.
	 */
	private RouteDetailActivity activity;
	private ImageView freeIcon, downloadedStatusIcon, downloadedIcon, routeImageView, transportIcon;
	private TextView actionText, titleView, distanceView, routeInfoView, ratingsText, cityView, subtitleView, ratingLabel, ratingActionText;
	private RatingBarVectorFix ratingBar;
	private View directionsButton, downloadButton, buyButton, mapContainer, ratingContainer, ratingIcon, headerView, tabsContainer;
	private ImageButton shareButton;
	/**
	 * The same Bundle that getArguments returned, reused as the request bundle for the presenter.
	 * onRefresh adds language_code to it, and the wishlist click adds route_id, so each later
	 * request carries what earlier ones wrote.
	 */
	private Bundle arguments;
	private FragmentStatePagerAdapter pagerAdapter;
	private DisplayImageOptions imageOptions3, fallbackImageOptions;
	/**
	 * Where the screen was opened from, read in onAttach with -1 when absent; navigateBack picks
	 * its destination from this value.
	 */
	private int loadFrom;
	/**
	 * Map fragment last placed in the map container by updateMapFragment; null means none has been
	 * added yet, which forces the first build.
	 */
	private BaseFragment mapFragment = null;
	/**
	 * True between onStart and onStop. bindData drops presenter results outside that window, so no
	 * dialog is shown while the fragment is stopped.
	 */
	private boolean isStarted = false;
	private View loadingView;
	/**
	 * Makes onReceiveDownloadState open StartTourActivity only once after the tour finishes
	 * downloading; onDestroy resets it.
	 */
	boolean hasShownStartTour = false;
	private View infoContainer, detailContainer;

	private EnhancedWrapContentViewPager viewPager;
	/**
	 * Price text computed by updateDownloadState and reused by the pay option in
	 * showPaymentOptions, so the dialog shows whatever the last download-state update produced.
	 */
	private String localizedPrice;
	TabLayout tabLayout;
	/**
	 * Connectivity state the current map fragment was built for; updateMapFragment compares it
	 * with the new state to decide whether a rebuild is needed.
	 */
	private boolean isOnline = false;
	private boolean hasPendingAction = false;

	// Rebuilds the map when connectivity changes while no loading is shown
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null active network counts as offline, as does a network that exists but is not
			// connected.
			NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
			if (loadingView != null && loadingView.getVisibility() == View.GONE) {
				updateMapFragment(isConnected);
			}
		}
	};


	private final class TourPagerAdapter extends TitledFragmentPagerAdapter {

		/**
		 * Keeps the titles so getPageTitle can index them directly; the position asked for must
		 * lie within this list.
		 */
		ArrayList<String> titles3;

		public TourPagerAdapter(FragmentManager supportFragmentManager, ArrayList<String> titles) {
			super(supportFragmentManager, titles);
			titles3 = titles;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles3.get(position);
		}

		// Returns the fragment to display for this page
		@Override
		public Fragment createFragment(int position) {
			// Positions 0 to 3 map to the four child fragments; any other position leaves this
			// null, which the page listener and loadData skip. Pages 1 to 3 log an Amplitude
			// selection event each time a fragment is created here.
			BaseFragment fragment = null;

			switch (position) {
				case 0:
					RouteDetailFragment2 routeDetailFragment2 = RouteDetailFragment2.newInstance();
					// Page 0 reports its lifecycle back to this fragment; that is how
					// onFragmentViewCreated gets to trigger its loadData.
					routeDetailFragment2.setListener(TourDetailFragment.this);
					fragment = routeDetailFragment2;
					break;
				case 1: {
					Amplitude.getInstance().logEvent("Select Before You Go");
					fragment = RouteDetailFragment.newInstance();
				}
				break;
				case 2: {
					Amplitude.getInstance().logEvent("Select Comments");
					fragment = TourCommentsFragment.newInstance();
				}
				break;
				case 3: {
					Amplitude.getInstance().logEvent("Select En Route");
					fragment = TourDescriptionFragment.newInstance();
				}
				break;
			}
			return fragment;
		}
	}

	@Override
	public void onFragmentDetached(RouteDetailFragment2 fragment) {

	}

	@Override
	public void onFragmentViewCreated(RouteDetailFragment2 fragment) {
		// The child's data is loaded only once its view exists, so the child can bind straight
		// into its views.
		fragment.loadData();
	}

	@Override
	public void onFragmentAttached(RouteDetailFragment2 fragment) {

	}

	/**
	 * Opens rating only for tours the user may rate: it does nothing when there is no current
	 * route, when the tour is coming soon, when it is paid and not purchased, or when the fragment
	 * is detached.
	 */
	private void showRating() {
		Tour currentRoute = getSession().getCurrentRoute();
		if (currentRoute == null ||
				currentRoute.isComingSoon() ||
				(!currentRoute.isFree() && !currentRoute.isPurchased()) || (getActivity() == null)) {
			return;
		}
		Timber.tag(TAG).d("[showRating] CALLED");
		// Logged-in users go straight to the end-of-tour rating screen. Guests are sent to sign-up
		// with request 10003, and onActivityResult refreshes the tour if they come back logged in.
		if (getSession().isLoggedIn()) {
			startActivity(EndOfTourActivity.Companion.newIntent(getActivity(), true, true, "Tour Detail Screen"));
		} else {
			SolleDorUtils.startSignUpForResult(activity, 2, 10003);
		}
	}

	/**
	 * Owners, meaning free or purchased tours, see the interactive rating container. Everyone else
	 * sees only a text line with the public rating count.
	 */
	private void updateRatingView(Tour route) {

		if (route.isFree() || route.isPurchased())
		{
			ratingsText.setVisibility(View.GONE);
			ratingContainer.setVisibility(View.VISIBLE);
			// A positive rate value means the user already rated this tour. Their own score is
			// shown with a thanks label and an update prompt; zero falls back to the public count
			// and the write-a-review prompt.
			if (route.getRateValue() > 0) {
				ratingBar.setRating(route.getRateValue());
				ratingLabel.setText(R.string.rating_thanks);
				ratingIcon.setVisibility(View.VISIBLE);
				ratingActionText.setText(getString(R.string.update_rating));
			} else {
				int numRating = route.getTotalNumberOfRatings();
				ratingLabel.setText(String.format("(%d)", numRating));
				ratingIcon.setVisibility(View.GONE);
				ratingActionText.setText(getString(R.string.ratings_orwriteareview));
			}

			// Each call installs a fresh listener that replaces the previous one.
			ratingContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRating();
				}
			});
		}
		else
		{
			int numRating = route.getTotalNumberOfRatings();
			// The singular template is used only for exactly one rating; 0 and 7 both use the
			// group template. Either result is rendered as HTML.
			if(1 == numRating)
			{
				String rating = String.format(activity.getString(R.string.string_template_ratings_single), numRating);
				ratingsText.setText(Html.fromHtml(rating));
			}
			else
			{
				String rating = String.format(activity.getString(R.string.string_template_ratings_group), numRating);
				ratingsText.setText(Html.fromHtml(rating));
			}

			ratingsText.setVisibility(View.VISIBLE);
			ratingContainer.setVisibility(View.GONE);
		}
	}

	private void showShareDialog() {
	}

	/**
	 * Rebuilds only when no map exists yet, or when the map is on screen and connectivity changed
	 * since the last build. For example, going offline while the details are showing does nothing,
	 * but going offline with the map visible swaps in a new fragment. Both branches build a
	 * PreviewMapFragment without location data; only the online one also sets key_has_bound_map.
	 */
	private void updateMapFragment(boolean isOnline) {
		Timber.tag(TAG).i("mIsOnline = " + this.isOnline + " isOnline = " + isOnline);
		Timber.tag(TAG).i("mapFragment = " + mapFragment);
		if (mapFragment == null || (mapContainer.getVisibility()==View.VISIBLE && this.isOnline != isOnline)) {
			this.isOnline = isOnline;
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			Bundle location_data = new Bundle();
			location_data.putBoolean("hasLocationData", false);
			if (isOnline) {
				location_data.putBoolean("key_has_bound_map", true);
				mapFragment = PreviewMapFragment.newInstance(location_data);
			} else {
				mapFragment = PreviewMapFragment.newInstance(location_data);
			}
			transaction.replace(R.id.map_container, mapFragment);
			// Commits even if the activity's state was already saved, accepting that the change
			// may be lost if the activity is later restored.
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Sets the action button's icons and label from the tour's ownership, download and pricing
	 * state, and refreshes localizedPrice on the way. Returns early without a tour, host activity
	 * or session.
	 */
	private void updateDownloadState(Tour route) {

		if (route == null || activity == null) {
			return;
		}

		if (getSession() == null)
			return;

		// Marks the tour purchased when any store purchase in the session lists the tour's product
		// id among its SKUs. The loop only ever sets the flag and never clears it.
		for (int i = 0; i < getSession().getPurchedList().size(); i++) {
			if (((Purchase) getSession().getPurchedList().get(i)).getSkus().contains(route.getPriceTier().getProductId())) {
				route.setPurchased(true);
			}
		}


		localizedPrice = null;
		float price;
		// Any failure reading the price tier, such as a tour without one, is logged and leaves the
		// price at 0.
		try {
			localizedPrice = getSession().getPriceLocalized(route.getPriceTier().getProductId());
			price = route.getPriceTier().getPrice();
		} catch (Exception exception) {
			localizedPrice = null;
			Timber.tag(TAG).e(exception.getMessage(), exception);
			price = 0;
		}
		// Falls back to a dollar price built from the tier; for example, 2.5 becomes "$2.50", and
		// after an exception the result reads "$0.00".
		if (localizedPrice == null || localizedPrice.isEmpty()) {
			localizedPrice = String.format("$%.2f", price);
		}

		final String downloadSize = route.getTotalDownloadSize();

		// The branches run in priority order: downloading, downloaded, free, purchased, credits
		// available, then priced. Download type 1 is excluded from the downloading state.
		if (route.isDownloading(getSession().getDownloadRoute()) && this.getSession().getDownloadType() != 1) {
			freeIcon.setVisibility(View.GONE);
			downloadedStatusIcon.setVisibility(View.GONE);
			downloadedIcon.setVisibility(View.GONE);
			actionText.setText(String.format("%s", activity.getString(R.string.downloading)));
		} else {
			if (route.isDownloaded()) {
				freeIcon.setVisibility(View.GONE);
				downloadedStatusIcon.setVisibility(View.VISIBLE);
				downloadedIcon.setVisibility(View.GONE);
				actionText.setText(String.format("%s", activity.getString(R.string.btn_start)));
				// A downloaded tour hides the download button but keeps its space in the layout.
				// The btn_start text written here is what onClick compares against to send the
				// action button into the location permission and start flow.
				downloadButton.setVisibility(View.INVISIBLE);
			} else {
				if (route.isFree()) {
					freeIcon.setVisibility(View.VISIBLE);
					downloadedStatusIcon.setVisibility(View.GONE);
					downloadedIcon.setVisibility(View.GONE);
					actionText.setText(String.format("%s (%s)", activity.getString(R.string.route_detail_btn_download), downloadSize));
				} else {
                    if(route.isPurchased()) {
						freeIcon.setVisibility(View.VISIBLE);
						downloadedStatusIcon.setVisibility(View.GONE);
						downloadedIcon.setVisibility(View.GONE);
						actionText.setText(String.format("%s (%s)",
								activity.getString(R.string.route_detail_btn_start), downloadSize));
					}
					else {
                    	// needsPurchase is true for an unowned paid tour when credits are
                    	// available, so the label asks the user to pay through the credit options
                    	// dialog. Without credits, the label shows the price and download size
                    	// instead.
                    	if(needsPurchase()) {
							freeIcon.setVisibility(View.GONE);
							downloadedIcon.setVisibility(View.VISIBLE);
							actionText.setText(String.format("%s", activity.getString(R.string.route_detail_btn_pay)));
						} else {
							freeIcon.setVisibility(View.VISIBLE);
							downloadedStatusIcon.setVisibility(View.GONE);
							downloadedIcon.setVisibility(View.GONE);
							actionText.setText(String.format("%s (%s)",
									localizedPrice, downloadSize));
						}
					}
				}
			}
		}

		// Coming soon overrides whatever text was set above and strips the button's drawables.
		if (route.isComingSoon()) {
			actionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			actionText.setText(String.format("%s", activity.getString(R.string.coming_soon)));
		}
	}

	/**
	 * Metres from the last known location to the edge of the first stop's trigger circle, or -1
	 * until first computed. The value can go negative inside the circle, because
	 * getDistanceToStart clamps only its return value, not this field.
	 */
	private float distanceToStart = -1.0F;
	/**
	 * Runs after location permission is granted. Example: 120 m to a first stop with an 80 m
	 * trigger radius gives 40, which is within 50, so GPS-triggered playback starts at stop 0. At
	 * 200 m the result is 120, and the map is shown instead. Tours without locations do nothing.
	 */
	private void checkAtStartPoint()
	{
		Tour currentRoute = getSession().getCurrentRoute();
		if (currentRoute!= null && currentRoute.getLocations() != null && !currentRoute.getLocations().isEmpty()) {
			TourLocation firstTourLocation = currentRoute.getLocations().get(0);
			Location startPointLocation = new Location("firstLocation");
			startPointLocation.setLatitude(firstTourLocation.getLatitude());
			startPointLocation.setLongitude(firstTourLocation.getLongitude());

			distanceToStart = startPointLocation.distanceTo(getSession().getLastKnownLocation()) - firstTourLocation.getGpsTriggerRadius();
			if (distanceToStart <= 50.0F) {
				getSession().setContinuousMode(false);
				getSession().setGPSAutoTriggered(true);
				getSession().setNeedCheckLost(true);
				startPlayer(0);
				getSession().setNeedCheckLost(true);
				logTourStart("At Starting Point");
			}
			else
			{
				setMapVisible(true);
			}
		}
	}

	/**
	 * Returns 0 for tours without locations and whenever the user is inside the trigger circle.
	 * For example, 30 m away with a 50 m radius stores -20 in the field but returns 0.
	 */
	private float getDistanceToStart()
	{
		Tour currentRoute = getSession().getCurrentRoute();
		if (currentRoute!= null && currentRoute.getLocations() != null && !currentRoute.getLocations().isEmpty()) {
			TourLocation firstTourLocation = currentRoute.getLocations().get(0);
			Location startPointLocation = new Location("firstLocation");
			startPointLocation.setLatitude(firstTourLocation.getLatitude());
			startPointLocation.setLongitude(firstTourLocation.getLongitude());

			distanceToStart = startPointLocation.distanceTo(getSession().getLastKnownLocation()) - firstTourLocation.getGpsTriggerRadius();
			if (distanceToStart > 0.0F) {
				return distanceToStart;
			}
		}
		return 0.0F;
	}

	/**
	 * Re-reads the tour from the server before acting on the action button. A purchased response
	 * replaces the session's download, current and monitored routes and goes straight to the
	 * download manager. A null body, an unpurchased body or a network failure all fall back to
	 * handleDownloadRequest with the tour held before the call.
	 */
	private void fetchRouteDetail() {
		final Tour route = getSession().getCurrentRoute();

		setLoading(true);

		Call<Tour> call = ApiClient.apiService.getRouteDetail(route.getId(), AppPrefs.getUserLanguageCode());
		call.enqueue(new Callback<Tour>() {
			@Override
			public void onResponse(Call<Tour> call, Response<Tour> response) {
				setLoading(false);
				if (response.body() != null && response.body().isPurchased()) {
					final Tour payLoad = response.body();
					getSession().setDownloadRoute(payLoad);
					getSession().setCurrentRoute(payLoad);
					getSession().setMonitoredRoute(payLoad);

					openDownloadManager(payLoad);
				} else {
					handleDownloadRequest(route);
				}
			}

			@Override
			public void onFailure(Call<Tour> call, Throwable t) {
				setLoading(false);
				try {
					handleDownloadRequest(route);
				}
				catch (Exception e) {
				}
			}
		});
		// Logged as soon as the request is queued, not when it returns.
		BranchEvents.logAddToCart(activity, getSession().getCurrentRoute());
	}

	/**
	 * True only for a paid, unowned tour when the session holds SWF credits or the tour's city has
	 * credits. A tour without a city counts only the SWF credits.
	 */
	private boolean needsPurchase() {
		Tour tour = getSession().getCurrentRoute();
		return !tour.isPurchased() && !tour.isFree() && (getSession().getSwfCredits() > 0 ||
				((tour.getCity() != null && getSession().getTotalCreditByCity(tour.getCity().getCityId()) > 0)));
	}

	/**
	 * Tours that need no credit decision go straight to the download manager; otherwise the user
	 * picks between credits and paying.
	 */
	private void handleDownloadRequest(Tour tour) {
		if (!needsPurchase()) {
			openDownloadManager(tour);
		}
		else {
			showPaymentOptions();
		}
	}

	/**
	 * Stores the tour as the session's selection route before launching the download manager with
	 * downloadType 2, the same type that the credit and payment paths use.
	 */
	private void openDownloadManager(Tour route) {

		getSession().setSelectionRoute(route);
		Bundle extras = new Bundle();
		extras.putInt("downloadType", 2);
		Intent i = new Intent(activity, DownloadManagerActivity.class);
		i.putExtras(extras);
		activity.startActivity(i);
	}

	/**
	 * Looks up every view, wires the click listeners, fills the header, and attaches the pager to
	 * the tab layout. It must run after the pager adapter is created in onCreateView.
	 */
	private void initViews(View view) {
		infoContainer = view.findViewById(R.id.container);
		mapContainer = view.findViewById(R.id.map_container);
		loadingView = view.findViewById(R.id.loading);
		freeIcon = view.findViewById(R.id.icon_free);
		downloadedStatusIcon = view.findViewById(R.id.icon_download_done);
		downloadedIcon = view.findViewById(R.id.icon_download);

		routeImageView = view.findViewById(R.id.route_image_view);
		transportIcon = view.findViewById(R.id.item_route_image_transport);
		titleView = view.findViewById(R.id.tv_title);

		actionText = view.findViewById(R.id.poi_detail_action_text);

		distanceView = view.findViewById(R.id.poi_detail_start_distance);
		cityView = view.findViewById(R.id.route_city_view);
		routeInfoView = view.findViewById(R.id.route_info_view);
		ratingBar = view.findViewById(R.id.route_rating_view);
		ratingsText = view.findViewById(R.id.ratings_text);
		ratingContainer = view.findViewById(R.id.rating_container);
		ratingLabel = view.findViewById(R.id.rating_title);
		ratingIcon = view.findViewById(R.id.imageView_rating);
		ratingActionText = view.findViewById(R.id.rating_action);
		subtitleView = view.findViewById(R.id.solledor_message);
		headerView = view.findViewById(R.id.header_container);
		tabsContainer = view.findViewById(R.id.detail_tabs);
		tabLayout = view.findViewById(R.id.tabLayout);

		directionsButton = view.findViewById(R.id.poi_detail_start_layout);
		downloadButton = view.findViewById(R.id.poi_detail_download_layout);
		buyButton = view.findViewById(R.id.poi_detail_action_layout);
		shareButton = view.findViewById(R.id.share_btn);
		detailContainer = view.findViewById(R.id.rl_content_route_detail);

		directionsButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);

		// Adds the click listener for the actionbar
		View selectIcon = activity.getIconView();
		selectIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showShareChooser();
			}
		});

		// Called before the pager is attached, so the header shows the tour even before loadData
		// runs. populateData returns early when the session has no current route.
		populateData();

		viewPager = view.findViewById(R.id.view_pager);
		viewPager.setAdapter(pagerAdapter);

		tabLayout.setupWithViewPager(viewPager);

		pagerAdapter.notifyDataSetChanged();

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// The adapter is cleared nowhere in this fragment, but the guard keeps a late page
				// event from touching a missing adapter.
				if (pagerAdapter == null) return;

				BaseFragment fragment = (BaseFragment)pagerAdapter.getItem(position);

				if (fragment == null) {
					return;
				}

				// Pages 0 and 1 reload their data, while pages 2 and 3 are bound with the Integer
				// 100 instead.
				switch (position) {
					case 0:
						fragment.loadData();
						break;
					case 1:
						fragment.loadData();
						break;
					case 2:
						fragment.bindData(new Integer(100));
						break;
					case 3:
						fragment.bindData(new Integer(100));
						break;

					default:
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Created by startMusicService. pauseMediaPlayback and resumeMediaPlayback only change its
	 * action and resend it, so they must run after startMusicService.
	 */
	private Intent playerIntent;

	/**
	 * The cancel button hands the payment dialog id 10006 to the neutral handler, then closes the
	 * dialog.
	 */
	private void skipPayment(AlertDialog dialog, View view) {
		onNeutralButtonClicked(10006);
		dialog.dismiss();
	}

	/**
	 * These helpers let a tap on an option's text check its radio button; the check listeners in
	 * showPaymentOptions then clear the others. The view argument is not read.
	 */
	private static void selectCityCredit(RadioButton cityRadio, View view) {
		cityRadio.setChecked(true);
	}

	private static void selectSwfCredit(RadioButton swfRadio, View view) {
		swfRadio.setChecked(true);
	}

	private static void selectOpenCredit(RadioButton openRadio, View view) {
		openRadio.setChecked(true);
	}

	private static void selectPayment(RadioButton payRadio, View view) {
		payRadio.setChecked(true);
	}

	/**
	 * Turns the checked option into a download manager launch. Pay goes through the positive
	 * handler, which sets swfCreditUsage to false. City and open credits restrict credit use to a
	 * specific credit id. SWF credits go through the negative handler with no restriction.
	 */
	private void confirmPaymentChoice(RadioButton payRadio, RadioButton cityRadio, Tour route, RadioButton openRadio, RadioButton swfRadio, AlertDialog dialog, View view) {
		if (payRadio.isChecked()) {
			onPositiveButtonClicked(10006);
		}
		else if (cityRadio.isChecked()) {
			Bundle extras = new Bundle();
			extras.putInt("downloadType", 2);
			extras.putBoolean("swfCreditUsage", true);
			// Credit use is limited to the credit id the session holds for the tour's city.
			extras.putInt("restrictCreditUsage", getSession().getRestrictCreditIdByCity(route.getCity().getCityId()));
			Intent i = new Intent(activity, DownloadManagerActivity.class);
			i.putExtras(extras);
			activity.startActivity(i);
		} else if (openRadio.isChecked()) {
			Bundle extras = new Bundle();
			extras.putInt("downloadType", 2);
			extras.putBoolean("swfCreditUsage", true);
			// Open credits pass their own restriction id plus the type "open" so the download
			// manager can tell them apart from city credits.
			extras.putInt("restrictCreditUsage", getSession().getOpenRestrictCreditId());
			extras.putString("restrictCreditType", "open");
			Intent i = new Intent(activity, DownloadManagerActivity.class);
			i.putExtras(extras);
			activity.startActivity(i);
		} else if (swfRadio.isChecked()) {
			onNegativeButtonClicked(10006);
		}
		// The dialog closes whichever option was chosen, including when none was checked.
		dialog.dismiss();
	}

	//payment options modal
	private void showPaymentOptions() {
		// Builds the credit-or-pay modal. Only rows with a positive credit balance are shown; the
		// best available option is preselected, and the confirm button hands the choice to
		// confirmPaymentChoice.
		Amplitude.getInstance().logEvent("Show Payment Options Modal");
		final Tour currentRoute = getSession().getCurrentRoute();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
		View dialogView = getLayoutInflater().inflate(R.layout.payment_options_modal, null);

		View creditRowSwf = dialogView.findViewById(R.id.credit_row_swf);
		View creditRowCity = dialogView.findViewById(R.id.credit_row_city);
		View creditRowOpen = dialogView.findViewById(R.id.credit_row_open);
		TextView credit1Text = dialogView.findViewById(R.id.credit_text_1);
		TextView creditSwfText = dialogView.findViewById(R.id.credit_text_swf);
		TextView credit2Text = dialogView.findViewById(R.id.credit_text_2);
		TextView credit3Text = dialogView.findViewById(R.id.credit_text_3);
		TextView btnConfirm = dialogView.findViewById(R.id.btn_positive);
		AppCompatImageButton btnCancel = dialogView.findViewById(R.id.btn_cancel);
		RadioButton creditSwfRadio = dialogView.findViewById(R.id.credit_swf_radio);
		RadioButton creditCityRadio = dialogView.findViewById(R.id.credit_city_radio);
		RadioButton creditOpenRadio = dialogView.findViewById(R.id.credit_open_radio);
		RadioButton paymentRadio = dialogView.findViewById(R.id.payment_radio);

		// The four radios are kept mutually exclusive by hand: checking one unchecks the other
		// three. Unchecking calls these listeners with false, which does nothing, so there is no
		// recursion.
		creditCityRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					creditSwfRadio.setChecked(false);
					creditOpenRadio.setChecked(false);
					paymentRadio.setChecked(false);
				}
			}
		});

		creditSwfRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					creditCityRadio.setChecked(false);
					creditOpenRadio.setChecked(false);
					paymentRadio.setChecked(false);
				}
			}
		});

		creditOpenRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					creditSwfRadio.setChecked(false);
					creditCityRadio.setChecked(false);
					paymentRadio.setChecked(false);
				}
			}
		});

		paymentRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					creditSwfRadio.setChecked(false);
					creditOpenRadio.setChecked(false);
					creditCityRadio.setChecked(false);
				}
			}
		});

		// ct records which credit rows are shown as bits: SWF adds 8, city adds 4, open adds 2.
		int ct = 0;
		int swfCredits = getSession().getSwfCredits();
		if (swfCredits > 0) {
			creditSwfText.setText(String.format(getString(R.string.swf_credit_text), swfCredits));
			creditRowSwf.setVisibility(View.VISIBLE);
			ct += 8;
		}
		else {
			creditRowSwf.setVisibility(View.GONE);
		}

		int cityCredits = getSession().getTotalRestrictCreditByCity(currentRoute.getCity().getCityId());
		if (cityCredits > 0) {
			credit2Text.setText(String.format(getString(R.string.tour_credit_text2), currentRoute.getCity().getName(), cityCredits));
			creditRowCity.setVisibility(View.VISIBLE);
			ct += 4;
		}
		else {
			creditRowCity.setVisibility(View.GONE);
		}

		int openCredits = getSession().getTotalOpenRestrictCredit();
		if (openCredits > 0) {
			credit1Text.setText(String.format(getString(R.string.open_credit_text), openCredits));
			creditRowOpen.setVisibility(View.VISIBLE);
			ct += 2;
		}
		else {
			creditRowOpen.setVisibility(View.GONE);
		}

		// Shows the price computed by the most recent updateDownloadState call.
		credit3Text.setText(String.format(getString(R.string.my_iap_price), localizedPrice));

		// The highest set bit wins. For example, city plus open credits give 6, which is at least
		// 4, so the city radio is checked; no credits give 0, which selects paying.
		if (ct >= 8) {
			creditSwfRadio.setChecked(true);
		}
		else if (ct >= 4) {
			creditCityRadio.setChecked(true);
		}
		else if (ct >= 2) {
			creditOpenRadio.setChecked(true);
		}
		else {
			paymentRadio.setChecked(true);
		}

		dialogBuilder.setView(dialogView);
		final AlertDialog dialog = dialogBuilder.create();

		//skip payment
		btnCancel.setOnClickListener(v -> skipPayment(dialog, v));

		//select swf credit option
		creditSwfText.setOnClickListener(v -> selectSwfCredit(creditSwfRadio, v));

		//select city credit option
		credit2Text.setOnClickListener(v -> selectCityCredit(creditCityRadio, v));

		//select open credit option
		credit1Text.setOnClickListener(v -> selectOpenCredit(creditOpenRadio, v));

		//select payment option
		credit3Text.setOnClickListener(v -> selectPayment(paymentRadio, v));

		//confirm payment choice
		btnConfirm.setOnClickListener(v -> confirmPaymentChoice(paymentRadio, creditCityRadio, currentRoute, creditOpenRadio, creditSwfRadio, dialog, v));

		dialog.show();
	}

	/**
	 * The arguments must include a title, which onCreateView reads. loadFrom is optional and
	 * defaults to -1.
	 */
	public static TourDetailFragment newInstance(Bundle args) {
		TourDetailFragment tourDetailFragment = new TourDetailFragment();
		tourDetailFragment.setArguments(args);
		return tourDetailFragment;
	}

	/**
	 * Replaces this screen with the one matching loadFrom. Values 3 and 4 go to the library, which
	 * receives loadFrom; 5 goes to account info; 6 goes to profile info. Anything else, including
	 * -1, goes to a route list for the tour's city.
	 */
	private void navigateBack() {
		Timber.tag(TAG).d("onBackImplement.loadFrom=" + loadFrom);
		Bundle bundle = null;
		BaseFragment tagFragment = null;
		switch (loadFrom) {
			case 3:
			case 4:
				bundle = new Bundle();
				bundle.putInt("loadFrom", loadFrom);
				tagFragment = LibraryFragment.newInstance(bundle);
				break;
			case 5:
				tagFragment = new AccountInfoFragment();
				break;
			case 6:
				tagFragment = new ProfileInfoFragment();
				break;
			default:
				City2 city = getSession().getCurrentRoute().getCity();
				bundle = new Bundle();
				bundle.putInt("loadFrom", loadFrom);
				bundle.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
				bundle.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
				// The route list is requested around the last known location with a radius of
				// 25000, starting at 0 with a limit of 30, and carries the city's id and name.
				bundle.putString("radius", "25000");
				bundle.putString("unit", AppPrefs.getUnit());
				bundle.putString("title", city.getName());
				bundle.putString("city_id", city.getCityId());
				bundle.putString("q", city.getName());

				bundle.putString("start", "0");
				bundle.putString("limit", String.valueOf(30));
				tagFragment = RouteListFragment.newInstance(bundle);
				break;
		}
		showMainFragment(tagFragment);
	}

	/**
	 * Fills the header from the session's current route and sets the activity's title, menu
	 * visibility, wishlist icon and source tracking.
	 */
	private void populateData() {

		Tour route = getSession().getCurrentRoute();
		if (route == null) {
			return;
		}

		try {
			//set image
			final String url = route.getImageUrl();
			Timber.tag(TAG).d("%s location image url : %s", "[populateData]:", url);
			// Invalid or missing URLs skip loading and leave the image view as it was.
			if (!URLUtil.isValidUrl(url)) {
				Timber.tag(TAG).d("[openUrl]: invalid url");
			} else {
				ImageLoader.getInstance().displayImage(url, routeImageView, imageOptions3, imageLoadingListener2);
			}

			titleView.setText(route.getTitle());
			activity.setTitle(route.getTitle());
			distanceView.setText(SolleDorUtils.formatDistance(getDistanceToStart()));
			if (route.getCity() != null) {
				cityView.setText(String.format(" %s", route.getCity().getNameInLanguage()));
			}

			String distStr = SolleDorUtils.formatDistanceRounded(route.getDistance());
			// Duration is divided by 60, so it is treated as seconds and then rounded with
			// roundToNearest5; for example, 1380 gives 23.0 before rounding.
			String durStr = String.format(getString(R.string.generic_string_template_minute_value), (int) SolleDorUtils.roundToNearest5(route.getDuration() / 60.0));
			String infoText = String.format(getString(R.string.route_distance_duration_string_template), distStr, SolleDorUtils.getRouteTypeLabel(context, route.getTransport().getName()).toLowerCase());
			// Indoor tours replace the distance and transport text with the indoor label, and
			// tours flagged no-route get no duration appended.
			if (route.isIndoor()) {
				infoText = getString(R.string.indoor_tour_label) + " ";
			}
			if (!route.isNoRoute()) {
				infoText += String.format(getString(R.string.template_tour_length_time), durStr);
			}

			routeInfoView.setText(infoText);
			ratingBar.setRating(route.getRatingAverage());
			//set image
			if (route.getTransport() != null) {
				transportIcon.setImageResource(SolleDorUtils.getRouteTypeIcon(route.getTransport()));
			}

			updateRatingView(route);

			if (route.isComingSoon()) {
			}

			if (route.isDownloaded()) {
				downloadButton.setVisibility(View.INVISIBLE);
			}

			if (route.isWishListed()) {
				activity.getActionIcon().setImageResource(R.drawable.ic_favorite_white_24dp);
			} else {
				activity.getActionIcon().setImageResource(R.drawable.ic_favorite_border_white_24dp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The activity menu is hidden for indoor tours and shown for all others.
		if (route.isIndoor()) {
			activity.setMenuVisible(false);
		}
		else {
			activity.setMenuVisible(true);
		}

		activity.trackSource(route.getTitle(), route.getCity().getName());
	}

	/**
	 * Offline, the tour id is queued in preferences to be reported later. Online, the presenter is
	 * asked to report the Online state right away.
	 */
	private void reportRouteState() {
		//wait for report to backend when back online
		if (!SolleDorUtils.isNetworkConnectedOrConnecting(activity)) {
			Tour tour = getSession().getCurrentRoute();

			String data = AppPrefs.getRouteIdMeasure();

			// The queue is a semicolon-joined id list; for example, an empty queue becomes "r1",
			// and a later call makes it "r1;r2".
			if (data.equals("")) {
				AppPrefs.setRouteIdMeasure(tour.getId());
			} else {
				AppPrefs.setRouteIdMeasure(data + ";" + tour.getId());
			}
		} else {
			//report state of route to server
			final Bundle b = new Bundle();
			b.putString("route_id", getSession().getCurrentRoute().getId());
			b.putString("state", "Online");
			presenter.deliver(125, b);
		}
	}

	/**
	 * Sends one Share Tour event with the channel as Type. A JSON error leaves the properties
	 * empty, but the event is still logged.
	 */
	private void logShareEvent(String method) {
		JSONObject props = new JSONObject();
		try {
			props.put("Type", method);
		} catch (JSONException e) {
			// Do nothing.
		}
		Amplitude.getInstance().logEvent("Share Tour", props);
	}

	//open author detail
	private void openAuthorDetail() {
		// Tours without an author open nothing; the author id is passed as a string.
		final UserProfile2 author = getSession().getCurrentRoute().getAuthor();
		if (author == null) {
			return;
		}

		final Intent i = new Intent(getActivity(), AuthorDetailActivity.class);
		i.putExtra("author_id", String.valueOf(author.getId()));
		startActivity(i);
	}


	/**
	 * Hands a maps directions URL from the given start to the given end to any app that views it.
	 * The coordinates go in through %s, so their full double text appears in the URL.
	 */
	private void openMapsDirections(Location from, Location to) {
		String uri = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", from.getLatitude(), from.getLongitude(), to.getLatitude(),to.getLongitude());
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(uri));
		startActivity(intent);
	}

	/**
	 * Swaps between the map and the introduction content, and clears the activity subtitle either
	 * way. Showing the map also builds or refreshes the map fragment for the current connectivity.
	 */
	private void setMapVisible(boolean mapVisible)
	{
		View mCurrentView = activity.findViewById(R.id.map_container);
		View mIntroductionView = activity.findViewById(R.id.rl_content_route_detail);
		if (mapVisible) {
			activity.setSubtitle("");
			mIntroductionView.setVisibility(View.GONE);
			mCurrentView.setVisibility(View.VISIBLE);
			mCurrentView.bringToFront();
			updateMapFragment(SolleDorUtils.isNetworkConnected(getActivity()));
		}
		else{
			activity.setSubtitle("");
			mIntroductionView.setVisibility(View.VISIBLE);
			mCurrentView.setVisibility(View.GONE);
			mIntroductionView.setVisibility(View.VISIBLE);
			mIntroductionView.bringToFront();
		}
	}

	/**
	 * From Android O, a service started while the app may be in the background has to be started
	 * as a foreground service, hence the version split.
	 */
	private void startMusicService() {
		playerIntent = new Intent(getContext(), AppOverlayMusicPlayerService.class);

		playerIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY_END_OF_TOUR");
		playerIntent.putExtra("reloadPlayer", true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getContext().startForegroundService(playerIntent);
		} else {
			getContext().startService(playerIntent);
		}
	}

	/**
	 * index must be a valid position in the tour's locations. That stop becomes the session's
	 * current location, and its id, index and clip URL are passed to the player.
	 */
	public void startPlayer(final int index) {

		Tour currentRoute = getSession().getCurrentRoute();
		if (currentRoute != null && currentRoute.getLocations() != null && !currentRoute.getLocations().isEmpty()) {
			TourLocation location = currentRoute.getLocations().get(index);

			//close to the start point
			if (distanceToStart != -1.0F && distanceToStart < 250.0F) {
				reportRouteState();
			}

			Bundle extras = new Bundle();
			getSession().setCurrentLocation(location);
			extras.putBoolean("reloadPlayer", true);
			extras.putString("id", location.getId());
			extras.putInt("index", location.getIndex());
			extras.putString("clipUrl", location.getClipUrl());
			// Indoor tours that have sections use the indoor player; every other tour uses the
			// standard player.
			if (currentRoute.isIndoor() && currentRoute.getSections() != null && currentRoute.getSections().length > 0) {
				Intent intent3 = new Intent(getContext(), IndoorPlayerActivity.class);

				intent3.putExtras(extras);

				getContext().startActivity(intent3);
			} else {
				Intent intent = new Intent(getContext(), PlayerActivity.class);

				intent.putExtras(extras);

				getContext().startActivity(intent);
			}
		}
	}

	/**
	 * Purchased or downloaded tours log a Start event, and all other tours log Preview Selected.
	 * Both carry the same name, distance and type properties.
	 */
	public void logTourStart(String type) {
		final Tour tour = getSession().getCurrentRoute();
		JSONObject eventProps = new JSONObject();
		if (tour.isPurchased() || tour.isDownloaded()) {
			try {
				eventProps.put("Name", tour.getTitle());
				eventProps.put("Distance", distanceToStart);
				eventProps.put("Type", type);
			} catch (JSONException e) {
				// Do nothing.
			}
			Amplitude.getInstance().logEvent("Start", eventProps);
		}
		else {
			try {
				eventProps.put("Name", tour.getTitle());
				eventProps.put("Distance", distanceToStart);
				eventProps.put("Type", type);
			} catch (JSONException e) {
				// Do nothing.
			}
			Amplitude.getInstance().logEvent("Preview Selected", eventProps);
		}
	}

	/**
	 * With GPS off, it shows a dialog with id 10001, whose neutral button opens location settings.
	 * With GPS on and the fragment attached, it checks location permission where needed, then
	 * opens StartTourActivity.
	 */
	public void requestLocationPermission() {
		if (!SolleDorUtils.isGpsProviderEnabled(getActivity())) {
			SolleDorUtils.showSimpleDialog(getActivity(), this, null, getString(R.string.msg_gps_provider_disabled), getString(R.string.dialog_cancel), null, getString(R.string.btn_open_settings), 10001);
		} else {
			if (getContext() == null || getActivity() == null) {
				return;
			}
			// On Android Q and above, this whole permission block is skipped and StartTourActivity
			// opens directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
						Manifest.permission.ACCESS_FINE_LOCATION);

				// When fine location is missing, it is requested with code 12 and
				// StartTourActivity still opens below. A grant later reaches
				// onRequestPermissionsResult, which runs checkAtStartPoint.
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
						dialogBuilder.setCancelable(true);
						dialogBuilder.setTitle(getString(R.string.tag_ATTENTION));
						dialogBuilder.setMessage(getString(R.string.startTourPermission));

						dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions(getActivity(),
										new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
												Manifest.permission.ACCESS_BACKGROUND_LOCATION},
										12);
							}
						});
						dialogBuilder.create().show();
					} else {
						// No explanation needed; request the permission
						ActivityCompat.requestPermissions(getActivity(),
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								12);
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
							androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
							dialogBuilder.setCancelable(false);
							dialogBuilder.setTitle(getString(R.string.tag_ATTENTION));
							dialogBuilder.setMessage(getString(R.string.startTourPermission));

							dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(getActivity(),
											new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
											12);
								}
							});
							dialogBuilder.create().show();
							return;
						}
					}
				}
			}
			// CLEAR_TOP together with SINGLE_TOP reuses an existing StartTourActivity instance on
			// the back stack instead of stacking a new one.
			Intent intent = new Intent(activity, StartTourActivity.class);
			intent.putExtra("isShowDirection", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}


	/**
	 * Sets the playing type before startPlayer launches the player. It then switches the session
	 * into continuous mode with GPS auto-trigger on and lost checking off. Does nothing while
	 * detached.
	 */
	public void startContinuousPlayback() {

		if (getContext() == null || getActivity() == null) {
			return;
		}

		//set continuous mode
		getSession().setPlayingType("Continuous");

		startPlayer(0);

		logTourStart("Continuous");

		getSession().setContinuousMode(true);
		getSession().setGPSAutoTriggered(true);
		getSession().setNeedCheckLost(false);
	}

	/**
	 * Shared fade-in listener for the header image; onDestroy clears its displayed URI set.
	 */
	private ImageLoadingListener imageLoadingListener2 = new FadeInImageListener();

	/**
	 * Runs when the presenter has the tour. It repaints the button, reloads the first two pages
	 * and the map, refills the header, logs view analytics and updates the distance. Skipped when
	 * the fragment is not added or no tour is set.
	 */
	@Override
	public void loadData() {

		if(!isAdded()) {
			return;
		}

		Tour currentRoute = getSession().getCurrentRoute();
		if (currentRoute == null) {
			return;
		}

		updateDownloadState(getSession().getCurrentRoute());

		// Only the first two pager pages are reloaded here; pages 2 and 3 are bound when they are
		// selected.
		for (int i = 0; i < 2; i++) {
			BaseFragment fragment = (BaseFragment)pagerAdapter.getItem(i);

			if (fragment == null) {
				continue;
			}
			fragment.loadData();
		}
		// Looks up whatever fragment sits in the map container rather than using the mapFragment
		// field.
		BaseFragment mapFragment = (BaseFragment) activity
				.getSupportFragmentManager().findFragmentById(R.id.map_container);
		if (mapFragment != null) {
			mapFragment.loadData();
		}

		populateData();

		BranchEvents.logViewItem(activity, currentRoute);

		AnalyticsTracker.logViewItem(currentRoute);
		AnalyticsTracker.logScreenView(currentRoute);

		distanceView.setText(SolleDorUtils.formatDistance(getDistanceToStart()));

		// Hides the loading view and the activity spinner 1.5 seconds later, whether or not the
		// children have finished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				activity.setSpinnerVisible(false);
			}
		}, 1500);

		showShareDialog();
	}

	/**
	 * An ErrorResponse shows its message. A BaseResponse shows its result message, or its success
	 * message when the result is empty, and then refills the header. Other payloads are ignored.
	 */
	@Override
	public void bindData(final Object payload) {
		if (!isStarted) {
			return;
		}
		if (payload instanceof ErrorResponse) {
			final String message = ((ErrorResponse) payload).getErrorMessage();
			Timber.tag(TAG).e(message);
			SolleDorUtils.showSimpleDialog(activity, null, null, message, getString(R.string.btn_ok), null, null, -10000);
		} else if (payload instanceof BaseResponse) {
			// Success
			BaseResponse baseResponse = (BaseResponse)payload;
			String result = baseResponse.getResultMessage();
			if (result == null || result.length() == 0) {
				result = baseResponse.getSuccessMessage();
			}

			SolleDorUtils.showSimpleDialog(activity, null, null, result, getString(R.string.btn_ok), null, null, -10000);

			populateData();
		}
	}

	/**
	 * Uses the first stop's map location as the destination. Online, external directions open;
	 * offline, the in-app map is shown with a waiting-for-location subtitle. Tours without
	 * locations do nothing.
	 */
	public void startNavigation() {
		final Bundle bundle = new Bundle();
		final Location from = getSession().getLastKnownLocation();
		final List<TourLocation> locations = getSession().getCurrentRoute().getLocations();
		if (locations!= null && !locations.isEmpty()) {
			final TourLocation firstLoc = locations.get(0);
			final Location to = firstLoc.getMapLocation();
			bundle.putDouble("source_lat", from.getLatitude());
			bundle.putDouble("source_lng", from.getLongitude());
			bundle.putDouble("des_lat", to.getLatitude());
			bundle.putDouble("des_lng", to.getLongitude());
			if (SolleDorUtils.isNetworkConnectedOrConnecting(activity)) {
				openMapsDirections(from, to);
			} else {
				View mCurrentView = activity.findViewById(R.id.map_container);
				View mIntroductionView = activity.findViewById(R.id.rl_content_route_detail);
				activity.setSubtitle(getString(R.string.waiting_for_location));
				mIntroductionView.setVisibility(View.GONE);
				mCurrentView.setVisibility(View.VISIBLE);
				mCurrentView.bringToFront();
				updateMapFragment(SolleDorUtils.isNetworkConnected(getActivity()));
			}
		}
	}

	/**
	 * loadingView is set in initViews, so this must run after onCreateView.
	 */
	public void setLoading(boolean isLoading) {
		loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Hides the tabs and details and shows the map, restoring the map fragment if needed. Does
	 * nothing while the presenter's waiting dialog shows, or for coming-soon tours.
	 */
	public void showMapView() {
		if (presenter.waitingDialogShowing) {
			return;
		}

		final Tour currentRoute = getSession().getCurrentRoute();
		if (currentRoute == null || currentRoute.isComingSoon()) {
			return;
		}

		activity.setIconVisible(false);
		activity.setActionsVisible(false);

		//Add map view
		tabsContainer.setVisibility(View.GONE);
		detailContainer.setVisibility(View.GONE);
		mapContainer.setVisibility(View.VISIBLE);

		updateMapFragment(SolleDorUtils.isNetworkConnected(getActivity()));
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first tour request is made here, once the activity exists.
		onRefresh();
	}

	/**
	 * Routes results from the activities this fragment starts: the comment composer, the rating
	 * screen, the download manager and the sign-up flows.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Timber.tag(TAG).d("[onActivityResult] CALLED: requestCode %d | resultCode %d", requestCode, resultCode);
		switch (requestCode) {
			// Only the composer's own 1001 result posts the comment; the body comes from the
			// "body" extra, and there is no parent id.
			case 1001:
				if (resultCode != 1001) {
					break;
				}
				Timber.tag(TAG).d("Comment %s", "posting comment...");
				JSONObject props = new JSONObject();
				try {
					props.put("Screen", "Tour Detail Screen");
				} catch (JSONException e) {
					// Do nothing.
				}
				Amplitude.getInstance().logEvent("Post Comment", props);
				final Bundle bundle = new Bundle();
				bundle.putString("id", getSession().getCurrentRoute().getId());
				bundle.putString("parent_id", null);
				String body = data.getStringExtra("body");
				bundle.putString("body", body);
				presenter.deliver(115, bundle);
				break;
			// Rating results arrive with result code 20002, and any other code returns early; a
			// rating of 0 is ignored.
			case 10002:
				if (resultCode != 20002) {
					return;
				}
				final Bundle b = new Bundle();
				int rating = data.getIntExtra("rating", 0);
				if (rating == 0) {
					break;
				}
				// Example: an average of 4.0 over 3 ratings plus a new 5 gives (12 + 5) / 4 =
				// 4.25, with a new count of 4.
				Tour currentRoute = getSession().getCurrentRoute();
				float ratingAverage = currentRoute.getRatingAverage();
				int totalRatings = currentRoute.getTotalNumberOfRatings();
				//calculate the rating average
				currentRoute.setRatingAverage((ratingAverage * totalRatings + rating) / (totalRatings + 1));
				//add one to the total number of ratings
				currentRoute.setTotalNumberOfRatings(totalRatings + 1);
				//Broadcast for Refresh UI
				Intent intent = new Intent("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AFTER_RATING");
				// The intent is posted on the event bus, not broadcast through the system. After
				// that, the can-rate value is set to 0 and the repository stores the new figures.
				ApiClient.eventBus.post(intent);
				currentRoute.setCanRate(0);
				TourRepository.updateRouteRatings(currentRoute);

				//send report to server when has internet, else keep it for later
				if (!SolleDorUtils.isNetworkConnectedOrConnecting(activity)) {
					// Offline ratings are queued as id:score pairs joined by semicolons; for
					// example, "r1:4", and after another rating "r1:4;r2:5".
					String data1 = AppPrefs.getRouteRating();
					if (data1.equals("")) {
						AppPrefs.setRouteRating(currentRoute.getId() + ":" + rating);
					} else {
						AppPrefs.setRouteRating(data1 + ";" + currentRoute.getId() + ":" + rating);
					}
				} else {
					b.putString("id", getSession().getCurrentRoute().getId());
					b.putString("score", String.valueOf(rating));
					b.putString("dimension", "rating");
					//post rating
					presenter.deliver(116, b);

					JSONObject props2 = new JSONObject();
					try {
						props2.put("Name", getSession().getCurrentRoute().getTitle());
						props2.put("Rating value", rating);
					} catch (JSONException e) {
						// Do nothing.
					}
					Amplitude.getInstance().logEvent("Give rating", props2);

					setLoading(false);
				}
				break;
			case 10022:
				// -1 is Activity.RESULT_OK, so a finished download starts continuous playback.
				if (resultCode == -1) {
					startContinuousPlayback();
				}
				return;
			// After sign-up flows started with 10003, 10015 or 10016, the tour is requested again,
			// but only if the user is now logged in.
			case 10003:
				if (getSession().isLoggedIn()) {
					onRefresh();
				}
				break;
			case 10015:
				if (getSession().isLoggedIn()) {
					onRefresh();
				}
				break;
			case 10016:
				if (getSession().isLoggedIn()) {
					onRefresh();
				}
				break;
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be a RouteDetailActivity; the presenter is tied to this fragment and the
		// session.
		activity = (RouteDetailActivity) context;
		arguments = getArguments();
		presenter = new RouteDetailHandler(this, getSession());

		if (arguments != null) {
			loadFrom = arguments.getInt("loadFrom", -1);
		} else {
			loadFrom = -1;
		}
	}

	/**
	 * Ignores every click while the presenter's waiting dialog shows.
	 */
	@Override
	public void onClick(View view) {
		if (presenter.waitingDialogShowing) {
			return;
		}

		final Tour currentRoute = getSession().getCurrentRoute();

		switch (view.getId()) {
			case R.id.route_author_text_view:
			case R.id.rl_author:
				//click to author
				openAuthorDetail();
				break;

			case R.id.poi_detail_start_layout:
				Amplitude.getInstance().logEvent("Select Show Directions");
				Intent intent = new Intent(activity, StartTourActivity.class);
				intent.putExtra("isShowDirection", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			case R.id.share_btn:
				showShareChooser();
				break;
			case R.id.poi_detail_download_layout: {
				if (currentRoute == null || currentRoute.isComingSoon()) {
					break;
				}

				// A tour already available locally starts continuous playback instead of
				// downloading.
				if (TourRepository.isRouteAvailable(currentRoute.getId())) {
					startContinuousPlayback();
					return;
				}

				//check network state
				if (SolleDorUtils.isNetworkConnected(activity)) {
					//start Download manager activity

					Bundle extras = new Bundle();
					extras.putInt("downloadType", 1);
					Intent i = new Intent(activity, DownloadManagerActivity.class);
					i.putExtras(extras);
					// Started for result 10022 so onActivityResult can start playback once the
					// download finishes.
					activity.startActivityForResult(i, 10022);
				} else {
					// The offline dialog uses id 10005, whose neutral button opens the library
					// tab.
					SolleDorUtils.showSimpleDialog(getActivity(), this, null, getString(R.string.msg_open_settings_no_network), getString(R.string.btn_ok), null, null, 10005);
				}
				break;
			}
			case R.id.poi_detail_action_layout:
				if (currentRoute != null && !currentRoute.isComingSoon()) {
					// Branches on the label updateDownloadState set. btn_start, shown for
					// downloaded tours, leads to the permission and start flow; every other label
					// goes through the network and login checks to fetchRouteDetail.
					if (actionText.getText().toString().toLowerCase().equalsIgnoreCase(getString(R.string.btn_start))) {
						requestLocationPermission();
					} else {
						if (!SolleDorUtils.isNetworkConnected(activity)) {
							SolleDorUtils.showSimpleDialog(getActivity(), this, null, getString(R.string.msg_open_settings_no_network), getString(R.string.btn_ok), null, null, 10005);
						} else {
							if (!getSession().isLoggedIn()) {
								// Guests sign up first with request 10015. The click is not
								// repeated afterwards; only the tour is refreshed.
								SolleDorUtils.startSignUpForResult(activity, 1, 10015);
								return;
							}
							fetchRouteDetail();
						}
					}
				}

				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The header image shows a loading placeholder, falls back to the default tour image for
		// an empty URI or a failure, and is cached in memory and on disk.
		imageOptions3 = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.tour_loading_image)
				.showImageForEmptyUri(R.drawable.tour_default_image)
				.showImageOnFail(R.drawable.tour_default_image)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		fallbackImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_add_photo_gray_500_48dp)
				.showImageForEmptyUri(R.drawable.ic_add_photo_gray_500_48dp)
				.showImageOnFail(R.drawable.ic_add_photo_gray_500_48dp)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		// Clears the end-of-tour rating flag whenever the fragment is created; onResume reads this
		// flag.
		AppPrefs.setNeedShowRatingDialogEndTour(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes the activity's menu items while this screen is shown.
		menu.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a container the fragment has no view, so none of the view setup below runs.
		if (container == null) {
			return null;
		}
		final View rootView = inflater.inflate(R.layout.fragment_poi_detail2, container, false);
		//consume touch events on the root view
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true stops touches from reaching views behind this fragment.
				return true;
			}
		});

		ArrayList<String> titles = new ArrayList<>();
		titles.add(getString(R.string.tv_detail_stop));
		titles.add(getString(R.string.time_around));
		titles.add(getString(R.string.tour_about_tab_title));
		// Uses the activity's fragment manager, not the child manager, for the pager fragments.
		pagerAdapter = new TourPagerAdapter(activity.getSupportFragmentManager(), titles);

		initViews(rootView);

		setHasOptionsMenu(true);
		// Requires a title in the arguments; a missing one sets a null title.
		activity.setTitle(arguments.getString("title"));
		activity.setIconVisible(true);
		activity.setBackButtonVisible(false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Clears the fade-in listener's displayed URIs so images fade in again on the next visit,
		// and hands the activity's icon and back button back.
		FadeInImageListener.displayedUris.clear();
		activity.setIconVisible(false);
		activity.setBackButtonVisible(true);
		hasShownStartTour = false;
		super.onDestroy();
	}

	@Subscribe
	public void onEvent(PlaceholderEvent event) {
		// Outdoor tours switch to page 1 on this event; indoor tours ignore it.
		if (getSession().getCurrentRoute().isIndoor()) return;
		viewPager.setCurrentItem(1);
	}

	// Dialog click handler
	@Override
	public void onNegativeButtonClicked(int id) {
		// Handles the negative button by dialog id. 10006 opens the download manager using credits
		// without a restriction, 10018 logs a deferred share, and 10000 starts GPS-triggered
		// playback from the first stop.
		switch (id) {
			case 10006:
				Bundle extras = new Bundle();
				extras.putInt("downloadType", 2);
				extras.putBoolean("swfCreditUsage", true);
				Intent i = new Intent(activity, DownloadManagerActivity.class);
				i.putExtras(extras);
				activity.startActivity(i);
				break;
			case 10018:
				JSONObject props = new JSONObject();
				try {
					props.put("Type", "Later");
				} catch (JSONException e) {
					// Do nothing.
				}
				Amplitude.getInstance().logEvent("Share Now", props);
				break;
			case 10000:
				getSession().setContinuousMode(false);
				getSession().setGPSAutoTriggered(true);
				getSession().setNeedCheckLost(true);
				startPlayer(0);
				break;
		}
	}

	@Override
	public void onNeutralButtonClicked(int id) {
		// 10001 opens location settings, and 1 opens the download manager with downloadType 1.
		// 10018 opens the tour code list and stops later share prompts. 10005 opens the library
		// tab, and 10000 returns to the detail view.
		switch (id) {
			case 10001:
				SolleDorUtils.openLocationSettings(getActivity());//open location settings
				break;
			case 1:
				//start Download manager activity
				Bundle extras = new Bundle();
				extras.putInt("downloadType", 1);
				Intent i = new Intent(activity, DownloadManagerActivity.class);
				i.putExtras(extras);
				activity.startActivity(i);
				break;
			case 10018:
				if (isAdded()) {
					((MainActivity) getActivity()).openTourCodeList();
				}

				AppPrefs.setShowShareDialog(false);

				JSONObject props = new JSONObject();
				try {
					props.put("Type", "Now");
				} catch (JSONException e) {
					// Do nothing.
				}
				Amplitude.getInstance().logEvent("Share Now", props);
                break;
            case 10005:
				if (isAdded()) {
					((MainActivity) getActivity()).openLibraryTab();
				}
				break;
			case 10000:
				setMapVisible(false);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Timber.tag(TAG).d("onOptionsItemSelected");
		// Only the home button is handled here; other items return false to the activity.
		if (item.getItemId() != android.R.id.home) {
			return false;
		}
		Timber.tag(TAG).d("click to home back on tabbar");
		navigateBack();
		return true;
	}

	@Override
	public void onPause() {
		Timber.tag(TAG).d("[onPause]:");
		try {
			// Pairs with the registration in onResume. Unregistering a receiver that is not
			// registered throws IllegalArgumentException, which the catch absorbs.
			activity.unregisterReceiver(networkReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onPositiveButtonClicked(int id) {
		// 10000 starts navigation, and 10006 opens the download manager with credit usage off.
		// 10018 cancels the share prompt for good, and 10020 opens the store review page.
		switch (id) {
			case 10000:
				startNavigation();
				break;
			case 10006:
				Bundle extras = new Bundle();
				extras.putInt("downloadType", 2);
				extras.putBoolean("swfCreditUsage", false);
				Intent i = new Intent(activity, DownloadManagerActivity.class);
				i.putExtras(extras);
				activity.startActivity(i);
				break;
			case 10018:
				AppPrefs.setShowShareDialog(false);

				JSONObject props = new JSONObject();
				try {
					props.put("Type", "Cancel");
				} catch (JSONException e) {
					// Do nothing.
				}
				Amplitude.getInstance().logEvent("Share Now", props);
				break;
            case 10020:
                Amplitude.getInstance().logEvent("Select Review App");
                // Opens the store listing for this app's package through the market scheme, then
                // stops asking for an app review.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getContext().getPackageName()));
                startActivity(goToMarket);
                AppPrefs.setNeedShowRatingSolledor(false);
                break;
        }
	}

	public void onReceiveDownloadState(Intent intent) {
		// Handles three intent actions: download progress, a finished rating, and a request to
		// show the share dialog.
		Timber.tag(TAG).d("onReceiveDownloadState");
		if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE")) {
				if (getSession().getDownloadType() != 1) {
					final Tour currentRoute = getSession().getCurrentRoute();
					final Tour downloadRoute = getSession().getDownloadRoute();
					// Reacts only when the current tour is the one downloading, or when no
					// download route is set.
					if (currentRoute != null && (downloadRoute == null || currentRoute.getId().equals(downloadRoute.getId()))) {
						updateDownloadState(currentRoute);
						if (currentRoute.isDownloaded()) {
							if (hasShownStartTour) {
								return;
							}
							hasShownStartTour = true;

							Intent intent2 = new Intent(activity, StartTourActivity.class);
							intent2.putExtra("isShowDirection", true);
							intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent2);
						}
					}
				}
		} else if (intent.getAction().equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AFTER_RATING")) {
			updateRatingView(getSession().getCurrentRoute());
		} else if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_SHOW_SHARE_DIALOG")) {
			showShareDialog();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only request 12 is handled; an empty result array, as on cancellation, counts as
			// denied.
			case 12: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Timber.tag(TAG).i("permission MY_PERMISSION_ACCESS_FINE_LOCATION was granted");
					checkAtStartPoint();
				} else {
					Timber.tag(TAG).i("permission MY_PERMISSION_ACCESS_FINE_LOCATION was denied");
				}
				return;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Timber.tag(TAG).i("[onResume]:");

		if (distanceView != null) {
			// Recomputes the distance, since the location may have changed while the fragment was
			// paused.
			distanceView.setText(SolleDorUtils.formatDistance(getDistanceToStart()));
		}

		// Taking focus lets the root view receive key events.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false; // propagates to activity
			}
		});

		//show details view, hide map view
		setMapVisible(false);
		// Repaints the action button for any change in ownership or download state made while
		// away.
		updateDownloadState(getSession().getCurrentRoute());

		View endIcon = activity.getEndIcon();
		// Clearing and then setting replaces the listener that an earlier resume installed on the
		// shared activity icon.
		endIcon.setOnClickListener(null);
		endIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presenter.waitingDialogShowing) {
					return;
				}

				activity.setActionsVisible(true);

				// The end icon restores the details and tabs hidden by showMapView and brings them
				// back in front of the map.
				mapContainer.setVisibility(View.GONE);
				detailContainer.setVisibility(View.VISIBLE);
				tabsContainer.setVisibility(View.VISIBLE);
				detailContainer.bringToFront();

				activity.setIconVisible(true);
			}
		});

		View startIcon = activity.getStartIcon();
		startIcon.setOnClickListener(null);
		startIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presenter.waitingDialogShowing) {
					return;
				}

				showMapView();
			}
		});

		ImageView wishIcon = activity.getActionIcon();
		wishIcon.setOnClickListener(null);
		wishIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presenter.waitingDialogShowing) {
					return;
				}
				// Guests are sent to sign-up, and the bookmark does not change.
				if (!getSession().isLoggedIn()) {
					launchSignUp();
					return;
				}
				if (getSession().getCurrentRoute().isWishListed()) {
					wishIcon.setImageResource(R.drawable.ic_favorite_border_white_24dp);
					getSession().getCurrentRoute().setWishListed(false);
				} else {
					wishIcon.setImageResource(R.drawable.ic_favorite_white_24dp);

					// Adding uses the three-argument setter with the context and the tour, while
					// removing only clears the flag on the tour. Both then post a RouteBookmark
					// event and send request 155 with the tour id.
					getSession().getCurrentRoute().setWishListed(context, true, getSession().getCurrentRoute());
				}

				ApiClient.eventBus.post(new RouteBookmark(getSession().getCurrentRoute().getId(), getSession().getCurrentRoute().isWishListed()));

				// Writes route_id into the shared arguments Bundle, so it stays there for later
				// presenter requests such as onRefresh.
				arguments.putString("route_id", getSession().getCurrentRoute().getId());
				presenter.deliver(155, arguments);
			}
		});

		//trigger network receiver
		activity.registerReceiver(networkReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		Timber.tag(TAG).i("[onResume]:" + AppPrefs.isNeedShowRatingDialogEndTour());

		// After a tour ends, the music service is started, paused, and then resumed shortly after;
		// tours flagged no-play-end skip this.
		if (AppPrefs.isNeedShowRatingDialogEndTour()) {
			Tour currentRoute = getSession().getCurrentRoute();
			if (currentRoute == null) return;
			if (currentRoute.isNoPlayEndTour()) return;
			//pause playback service, resume shortly after
			startMusicService();
			pauseMediaPlayback();
			// Resumes after 100 ms and clears the flag, so this runs only once each time the flag
			// is set.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					resumeMediaPlayback();
					AppPrefs.setNeedShowRatingDialogEndTour(false);
				}
			}, 100);
		}
	}

	/**
	 * Created with the constructing thread's looper; it runs the delayed resume in onResume.
	 */
	private Handler handler = new Handler();

	@Override
	public void onStart() {
		// isStarted is set before registering, so events and results that arrive right after are
		// accepted; the check avoids registering twice on the bus.
		isStarted = true;
		if (!ApiClient.eventBus.isRegistered(this)) {
			ApiClient.eventBus.register(this);
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Unregistering stops bus events while stopped; the check skips it when not registered.
		isStarted = false;
		if (ApiClient.eventBus.isRegistered(this)) {
			ApiClient.eventBus.unregister(this);
		}
		super.onStop();
	}

	public void pauseMediaPlayback() {
		// Reuses the intent from startMusicService with only the action changed.
		playerIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PAUSE");
		getContext().startService(playerIntent);
	}

	@Override
	public void onRefresh() {
		// An empty language code is sent as All. Request 104 carries the whole arguments Bundle,
		// including loadFrom and anything added before.
		String userLanguageCode = AppPrefs.getUserLanguageCode();
		if (userLanguageCode.isEmpty()) {
			userLanguageCode = "All";
		}
		arguments.putString("language_code", userLanguageCode);
		presenter.deliver(104, arguments);
	}

	public void resumeMediaPlayback() {
		playerIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY");
		// Same intent, with the action switched back to play.
		getContext().startService(playerIntent);
	}

	/**
	 * Online, offers four share channels in a single-choice dialog. Offline, it shows the
	 * no-network dialog with id 10005 instead.
	 */
	public void showShareChooser() {
		if (SolleDorUtils.isNetworkConnected(activity)) {

			new AlertDialog.Builder(activity)
					.setSingleChoiceItems(new String[]{
					getString(R.string.share_facebook),
					getString(R.string.share_twitter),
					getString(R.string.share_email),
					getString(R.string.share_copy_link)
			}, 0, null)
					.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// The checked row is read after dismissing. Option 0 is preselected,
							// so pressing OK without a tap shares to Facebook.
							int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
							Tour route = getSession().getCurrentRoute();

							switch (selectedPosition) {
								case 0: {
									ShareLinkContent content = new ShareLinkContent.Builder()
											.setContentUrl(Uri.parse(SolleDorUtils.getRouteShareUrl(route))).build();
									ShareDialog shareDialog = new ShareDialog(activity);

									// Facebook sharing is skipped without notice when the share
									// dialog cannot show link content, but the event is still
									// logged.
									if (ShareDialog.canShow(ShareLinkContent.class)) {
										shareDialog.show(content);
									}

									logShareEvent("Facebook");
								}
								break;
								case 1: {
									SolleDorUtils.shareRouteOnTwitter(activity, route);

									logShareEvent("Twitter");
								}
								break;
								case 2: {
									SolleDorUtils.shareRouteByEmail(activity, route);

									logShareEvent("Email");
								}
								break;
								case 3: {
									// Copies the tour's share URL to the clipboard under a
									// localized label.
									ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
									String url = SolleDorUtils.getRouteShareUrl(route);
									ClipData clip = ClipData.newPlainText(getString(R.string.share_clipboard_label), url);
									clipboard.setPrimaryClip(clip);

									logShareEvent("Copy link");
								}
								break;
							}

						}
					})
					.show();

		} else {
			SolleDorUtils.showSimpleDialog(getActivity(), this, null, getString(R.string.msg_open_settings_no_network), getString(R.string.btn_ok), null, null, 10005);
		}
	}


	//events
	@Subscribe
	public void onEvent(EmptyEvent emptyEvent) {
		// An EmptyEvent from the bus opens the map view, subject to the waiting-dialog and
		// coming-soon checks in showMapView.
		showMapView();
	}

	@Subscribe
	public void onEvent(RouteBookmark routeBookmark) {
		// Only bookmark changes for the current tour update the heart icon. This handler also
		// receives the events this fragment posts from its own wishlist click.
		if (routeBookmark.getRouteId().equals(getSession().getCurrentRoute().getId())) {
			if (routeBookmark.isBookmark()) {
				activity.getActionIcon().setImageResource(R.drawable.ic_favorite_white_24dp);
			} else {
				activity.getActionIcon().setImageResource(R.drawable.ic_favorite_border_white_24dp);
			}
		}
	}

}
