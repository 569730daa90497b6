/*
 * Builds and fills the app's home screen, a set of route, city, country, banner and promo
 * carousels, from lists cached in the session object. Data flows in one loop: the request helpers
 * put parameters in a Bundle and pass them to the presenter with a numeric request code, and the
 * presenter's replies come back through bindData. bindData pushes each result into its adapter and
 * stores it in the session, so a later onRefresh only re-requests lists that are still null or
 * empty. Lifecycle order matters: onAttach creates the presenter and registers for bus events,
 * onCreateView builds the views and adapters, and onActivityCreated then runs the first onRefresh.
 * Location permission results, dialog buttons and EventBus events feed back into the same refresh
 * paths.
 */
package adapters;

import app.adapter.CityAdapter2;
import app.adapter.NearbyRouteAdapter;
import app.adapter.PromoAdapter;
import app.adapter.RegionAdapter;
import app.adapter.TourListAdapter3;

import app.handler.Message2;
import app.handler.RouteListHandler;

import app.map.routes.CitySearchFragment;
import app.map.routes.RouteFragment;

import app.util.Analytics;
import app.util.AppPrefs;
import app.util.SolleDorUtils;
import app.util.FadeInImageListener;

import callbacks.GridSpacingDecoration;
import callbacks.SpaceItemDecoration;

import events.EventBusHolder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.Amplitude;
import com.asksira.loopingviewpager.LoopingViewPager;
import com.asksira.loopingviewpager.indicator.CustomShapePagerIndicator;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.activity.StartTourActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.fragment.SearchFragment;
import me.solledor.android.model.AdvertCard;
import me.solledor.android.model.AdvertCards;
import me.solledor.android.model.BannersResponse;
import me.solledor.android.model.City2;
import me.solledor.android.model.Country;
import me.solledor.android.model.CountriesResponse;
import me.solledor.android.model.CountryCitiesResponse;
import me.solledor.android.model.EmailStatus;
import me.solledor.android.model.Language2;
import me.solledor.android.model.PromoBanner;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;
import me.solledor.android.model.event.CommentList;
import me.solledor.android.model.event.RouteBookmark;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Acts as its own click listener and as the listener for the simple dialogs it shows, so dialog
 * answers arrive in the on...ButtonClicked methods keyed by request code.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener {

    private static final String TAG = "TourGuide." + HomeFragment.class.getSimpleName();

    /**
     * Static, so the choice between the capped and the full country grid outlives this instance;
     * the show-all button sets FULL and onReset puts it back to LITE.
     */
    private static AppEdition mode = AppEdition.LITE;
    private NearbyRouteAdapter nearbyAdapter;
    private TourListAdapter3 topListeningAdapter;
    private TourListAdapter3 popularAdapter;
    private TourListAdapter3 localAdapter;
    private CityAdapter2 nearestCityAdapter;
    private RegionAdapter countryAdapter;
    private PromoAdapter advertAdapter;
    private View emptyView;
    private DotsIndicator dotsIndicator;
    private FrameLayout nearestCityContainer;
    /**
     * Owned here and handed to countryAdapter; updateCountries and the show-all button clear and
     * refill this same list before calling setRegions.
     */
    private final List<Country> countries = new ArrayList<>();
    private final int defaultPage = 1;
    private View searchView;
    private View menuView;
    private View locationView;
    private View languageHint;
    private TextView cityText;
    private TextView countryText;
    private AppCompatButton showAllButton;
    private AppCompatButton countryButton;
    private AppCompatImageView flagImage;
    private FrameLayout nearbySection;
    private ShimmerFrameLayout shimmerLayout;
    private View contentView;
    private MainActivity mainActivity;

    private ViewPager viewPager;
    private AdvertPagerAdapter advertPagerAdapter;
    private RecyclerView nearestCityRecycler,nearbyRecycler,popularRecycler,topListeningRecycler,countryRecycler,localRecycler,advertRecycler;
    private LoopingViewPager bannerPager;
    private CustomShapePagerIndicator bannerIndicator;
    private BannerPagerAdapter bannerAdapter;
    /**
     * Starts as the list given to advertAdapter, but bindData replaces it with each AdvertCards
     * reply; AdvertPagerAdapter reads its size for the page count.
     */
    private List<AdvertCard> advertCards = new ArrayList<>();
    /**
     * Set only when a fine-location request is sent; the CommentList event handler waits for it,
     * reloads once the session location is no longer the default, and clears it.
     */
    private boolean awaitingLocationPermission = false;

    /**
     * Shows the activity's loading state, then re-requests only the location-based lists (nearby
     * routes, nearest cities, nearest countries), each with the latest location held in the
     * session.
     */
    private void reloadHomeData() {

        mainActivity.showLoading(true);
        requestNearbyRoutes();
        requestNearestCities();
        requestNearestCountries();
    }

    public HomeFragment() {
    }

    /**
     * Logged-out users are sent to sign-up instead and nothing is sent; otherwise the email goes
     * to the presenter and the subscribe is logged to analytics.
     */
    private void subscribeNewsletter(String email) {

        if (!getSession().isLoggedIn()) {

            SolleDorUtils.startSignUpForResult(getActivity(), 1, 10015);
            return;
        }

        Bundle param = new Bundle();
        param.putString("email", email);

        // The reply to this request is not handled by any branch of bindData shown here; the
        // EmailStatus branch is fed by a separate request.
        presenter.deliver(168, param);

        Analytics.INSTANCE.trackNewsletterSubscribe(email);
    }

    /**
     * Fills the language banner text from the language name and loads its image with Glide into
     * flagImage, which shows a placeholder while loading and a fallback image on error.
     */
    private void showLanguage(Language2 data) {

        countryText.setText(String.format(this.getString(2131952751), data.getName()));

        Glide.with(context)
                .load(data.getImage())
                .placeholder(2131231269)
                .error(2131231268)
                .into(flagImage);
    }

    /**
     * Joins a string resource and the session's current city name with a space; bindData sets that
     * name from the country name of the nearest-cities reply.
     */
    private void updateCityName() {

        cityText.setText(String.format("%s %s", this.getString(2131952027), getSession().getCurrentCityName()));
    }

    /**
     * Rebuilds the country grid from the session's nearest-country list according to the static
     * mode: LITE caps the list and shows the show-all button, FULL shows every country and hides
     * the button.
     */
    private void updateCountries() {

        countries.clear();

        if (mode == AppEdition.LITE) {

            // The cap check runs after the add, so indices 0 through 5 are added: from a
            // 10-country list, 6 are shown; a list of 6 or fewer is shown whole.
            for (int i = 0; i < getSession().getNearestCountry().size(); i++) {

                countries.add(getSession().getNearestCountry().get(i));

                //Limit for the Lite Edition
                if (i >= 5) {

                    break;
                }
            }

            countryAdapter.setRegions(countries);

            // The button stays visible in LITE mode even when the list had fewer entries than the
            // cap.
            showAllButton.setVisibility(View.VISIBLE);

        } else {

            countries.addAll(getSession().getNearestCountry());

            countryAdapter.setRegions(countries);

            showAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the session's total country count in the button text, e.g. a total of 42 gives "Show
     * (42)"; the count is set from the countries reply before this is called there.
     */
    private void updateCountryCount() {

        showAllButton.setText(String.format("Show (%s)", getSession().getTotalCountryCount()));
    }

    /**
     * The hint is hidden for an empty user language code or English and shown for any other; the
     * flag and name are then set from the session language list.
     */
    private void updateLanguageHint() {
        if(AppPrefs.getUserLanguageCode().isEmpty() || AppPrefs.getUserLanguageCode().equals("en")) {
            languageHint.setVisibility(View.GONE);
        }else {
            languageHint.setVisibility(View.VISIBLE);
        }

        List<Language2> list = getSession().getLanguageList();
        // Each entry whose code matches the user's code calls showLanguage, so with duplicate
        // codes the last match is what remains on screen.
        for( int i = 0 ; i < list.size() ; i++) {
            Language2 data = list.get(i);

            if(data.getCode().equals(AppPrefs.getUserLanguageCode())) {

                showLanguage(data);
            }
        }
    }

    /**
     * Sent after a wishlist toggle so the route's details are requested again for the tapped route
     * id.
     */
    private void requestRouteDetails(String route_id) {

        Bundle param = new Bundle();
        param.putString("route_id", route_id);

        presenter.deliver(155, param);
    }

    /**
     * If fine location is already granted (0 is PackageManager.PERMISSION_GRANTED) the home data
     * reloads at once; otherwise it asks with request code 1 and leaves the reload to the
     * CommentList event handler.
     */
    private void requestLocationPermission() {

        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {

            reloadHomeData();

        } else {

            // Must be set before the request so the later bus event knows a reload is still owed.
            awaitingLocationPermission = true;

            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Returns at once for logged-out users; otherwise it chooses between a dialog and a direct
     * permission request by API level and by whether fine location is granted, and each request
     * uses code 12 so onRequestPermissionsResult handles the answer.
     */
    private void showBackgroundLocationPrompt() {

        if (!getSession().isLoggedIn()) {

            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(false);

                        builder.setTitle(getString(2131952693));
                        builder.setMessage(getString(2131952265));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12);
                            }
                        });
                        builder.create().show();
                    }
                }

            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setTitle(getString(2131952693));
                    builder.setMessage(getString(2131952265));
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12);
                        }
                    });
                    builder.create().show();

                } else {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                }
            }
        }
    }

    /**
     * Asks for the first page of up to 10 routes within 250 km of the last known location,
     * filtered by the session's nearby language codes and transport filter; bindData matches the
     * reply by code 102.
     */
    private void requestNearbyRoutes() {

        Bundle param = new Bundle();
        param.putString("radius", String.valueOf(250));
        param.putString("unit", "km");
        param.putString("languages", getSession().getLanguageCodeByNearby());
        param.putString("transports", getSession().getTransportFilterString());
        // All values are sent as strings, so the coordinates go out in Java's default
        // double-to-string form.
        param.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
        param.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
        param.putString("page", "0");
        param.putString("per_page", "10");

        presenter.deliver(102, param);
    }

    /**
     * Asks for up to 4 nearest cities on page 1; the reply comes back as a CountryCitiesResponse
     * rather than a Message2.
     */
    private void requestNearestCities() {


        Bundle param = new Bundle();
        param.putString("page", "1");
        param.putString("limit", "4");
        param.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
        param.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));

        presenter.deliver(143, param);
    }

    /**
     * The 300 limit fetches the nearest-country list that the LITE cap later trims on screen; the
     * reply comes back as a CountriesResponse.
     */
    private void requestNearestCountries() {

        Bundle param = new Bundle();
        param.putString("page", "1");
        param.putString("limit", "300");
        param.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
        param.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));

        presenter.deliver(144, param);
    }

    /**
     * Asks for 8 popular routes; the reply is matched in bindData by code 142 and goes to
     * popularAdapter.
     */
    private void requestPopularRoutes() {

        Bundle param = new Bundle();
        param.putString("limit", "8");

        presenter.deliver(142, param);
    }

    /**
     * Asks for the first 8 local routes in the session's language code; onRefresh and onReset call
     * this only when the user language is not English.
     */
    private void requestLocalRoutes() {


        Bundle param = new Bundle();
        param.putString("start", "0");
        param.putString("limit", "8");
        param.putString("languages", getSession().getLanguageCode());

        presenter.deliver(146, param);
    }

    /**
     * Sent with an empty Bundle only when an AdvertCards reply says it holds a newsletter card.
     */
    private void requestNewsletterCard() {

        Bundle param = new Bundle();

        presenter.deliver(167, param);
    }

    /**
     * Asks for 8 top-listening routes; the reply is matched in bindData by code 141.
     */
    private void requestTopListeningRoutes() {

        Bundle param = new Bundle();
        param.putString("limit", "8");

        presenter.deliver(141, param);
    }

    /**
     * Stops the shimmer placeholder and swaps it for the real content; calling it again is
     * harmless since it only sets visibility.
     */
    private void showContent() {

        shimmerLayout.hideShimmer();
        shimmerLayout.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * True unless all seven session lists are empty, so one cached banner or route is enough to
     * leave the shimmer screen.
     */
    private boolean hasAnyContent() {

        return !(getSession().getListBanner().isEmpty() &&
                getSession().getLocalRoutes().isEmpty() &&
                getSession().getNearByRoute().isEmpty() &&
                getSession().getTopListeningRoute().isEmpty() &&
                getSession().getPopularRoute().isEmpty() &&
                getSession().getNearestCity().isEmpty() &&
                getSession().getNearestCountry().isEmpty());
    }

    private void onLocationClick(View view) {
        this.requestLocationPermission();
    }
    private void onSearchClick(View view) {
        Bundle param = new Bundle();
        param.putInt("loadFrom", 0);
        this.showMainFragment(SearchFragment.newInstance(param));
    }

    private void onMenuClick(View view) {

        mainActivity.onClick(mainActivity.findViewById(R.id.tab_settings));
    }

    /**
     * Opens the country of the first nearest city; does nothing when the nearest-city list is
     * empty or that city has no country.
     */
    private void onCountryButtonClick(View view) {
        if(getSession().getNearestCity().isEmpty()) {
            return;
        }

        Country country = getSession().getNearestCity().get(0).getCountry();
        if(country == null) {
            return;
        }

        openCountry(country);
    }

    private void onCountryClick(Country country) {
        openCountry(country);
    }

    /**
     * Logs the selection to Amplitude and opens the city search for this country with loadFrom 8;
     * the country id and name must be set since both are put in the arguments.
     */
    private void openCountry(final Country country) {
        Amplitude.getInstance().logEvent("Select Country");
        Bundle param = new Bundle();
        param.putString("country_id", country.getId());
        param.putString("title", country.getName());
        param.putInt("loadFrom", 8);
        this.showMainFragment(CitySearchFragment.newInstance(param));
    }

    /**
     * Null routes and pinned section rows are ignored so section headers in the lists do not open
     * anything.
     */
    private void openRoute(final Tour route) {

        if(route == null) return;
        if(route.isPinnedSection()) return;

        Bundle param = new Bundle();

        param.putString("id", String.valueOf(route.getId()));
        param.putInt("loadFrom", 8);

        // Stored before any screen starts, because the detail and tour screens are given no route
        // id in their intents.
        getSession().setCurrentRoute(route);

        // Downloaded routes redeemed in prefs open the detail screen; downloaded ones not redeemed
        // start the tour flow through the permission checks; routes not downloaded always open the
        // detail screen.
        if(route.isDownloaded()) {

            if(AppPrefs.isRedeemedDownloadTour(route.getId())) {
                Intent intent = new Intent(context, RouteDetailActivity.class);
                intent.putExtra("source","Explore Screen");
                startActivity(intent);
            }else {
                startTourWithPermission();
            }
        }else {
            Intent intent = new Intent(context, RouteDetailActivity.class);
            intent.putExtra("source","Explore Screen");
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {

        v.getId();
    }

    /**
     * Only logs; the lists are loaded by onRefresh and filled by bindData.
     */
    @Override
    public void loadData() {

        Timber.tag(TAG).d("%s", "[invalidate]:");
        Timber.tag(TAG).d("getAppDataModel().getCityList() = %s", getSession().getCityList().size());
    }

    /**
     * Single entry point for every presenter reply, routed by the runtime type of data and, for
     * Message2, by its request code. Each branch updates its adapter and stores the same list in
     * the session so onRefresh can skip that request later; every path ends with the content
     * check.
     */
    @Override
    public void bindData(Object data) {

        if (data instanceof BannersResponse) {

            List<PromoBanner> banners = ((BannersResponse) data).getBanners();

            // Sorted in place before being stored, so the session keeps the position order too.
            Collections.sort(banners, new PromoBanner.PositionComparator());

            bannerAdapter.setItems(banners);

            bannerIndicator.updateIndicatorCounts(banners.size());

            // INVISIBLE rather than GONE keeps the indicator's space; with 0 or 1 banner there is
            // nothing to page through.
            if(banners.size()<=1)
                bannerIndicator.setVisibility(View.INVISIBLE);
            else
                bannerIndicator.setVisibility(View.VISIBLE);

            getSession().setListBanner(banners);
        }else if (data instanceof Message2) {

            Message2 msg = (Message2) data;

            // The three StatsResponse route codes 141, 142 and 146 share one shape and differ only
            // in which adapter and session list they fill.
            if(msg.requestMessage == 141) {

                StatsResponse response = (StatsResponse) msg.data;

                topListeningAdapter.setTours(response.getRoutes());

                getSession().setTopListeningRoute(response.getRoutes());

            } else if (msg.requestMessage == 142) {

                StatsResponse response = (StatsResponse) msg.data;

                popularAdapter.setTours(response.getRoutes());

                getSession().setPopularRoute(response.getRoutes());
            }else if (msg.requestMessage == 146) {

                StatsResponse response = (StatsResponse) msg.data;

                localAdapter.setTours(response.getRoutes());

                getSession().setLocalRoutes(response.getRoutes());

                // Unlike updateLanguageHint, this shows the hint whenever local routes came back,
                // regardless of the language code.
                if(response.getRoutes().isEmpty()) {
                    languageHint.setVisibility(View.GONE);
                }else {
                    languageHint.setVisibility(View.VISIBLE);
                }

            } else if (msg.requestMessage == 102) {

                StatsResponse response = (StatsResponse) msg.data;

                List<Tour> routes = response.getRoutes();

                // Sorted in place with the distance comparator, so adapter and session share the
                // same ordered list object.
                Collections.sort(routes, new Tour.DistanceComparator());

                nearbyAdapter.setRoutes(routes);

                getSession().setNearByRoute(routes);

                // The section stays hidden on an empty result; onRefresh also hides it while the
                // request is in flight.
                if(routes.isEmpty()) {

                    nearbySection.setVisibility(View.GONE);
                }else {

                    nearbySection.setVisibility(View.VISIBLE);
                }
            }
        } else if (data instanceof CountryCitiesResponse) {
            // The adapter and the session receive the same list returned by getCities.
            nearestCityAdapter.setCities(((CountryCitiesResponse) data).getCities());

            getSession().setNearestCity(((CountryCitiesResponse) data).getCities());
            // The country name of the reply is stored as the current city name shown by
            // updateCityName.
            getSession().setCurrentCityName(((CountryCitiesResponse) data).getCountryName());

            updateCityName();
        } else if (data instanceof CountriesResponse) {

            // Stored before updateCountries, which reads the list back from the session.
            getSession().setNearestCountry(((CountriesResponse) data).getCountries());

            updateCountries();

            // The total count is set before updateCountryCount, which reads it; the grid itself
            // may show fewer.
            getSession().setTotalCountryCount(((CountriesResponse) data).getTotalCount());

            updateCountryCount();
        } else if (data instanceof AdvertCards) {


            AdvertCards response = (AdvertCards) data;
            // Replaces the field, so the pager adapter's count now follows the new list; both
            // adapters are notified below.
            advertCards = response.getAdvertCardsShowed();

            if(advertCards.size()>0)
                dotsIndicator.setVisibility(View.VISIBLE);
            else
                dotsIndicator.setVisibility(View.GONE);

            advertAdapter.setItems(this.advertCards);
            advertAdapter.notifyDataSetChanged();

            // Needed because AdvertPagerAdapter's count depends on advertCards and the dots
            // indicator follows that pager.
            advertPagerAdapter.notifyDataSetChanged();

            // The newsletter card's own data is fetched separately by requestNewsletterCard.
            if (response.hasNewsletterCard()) {

                requestNewsletterCard();
            }

        } else if (data instanceof EmailStatus) {

            EmailStatus emailStatus = (EmailStatus)data;

            // Only the exact status "subscribed" shows the email on the card; any other status
            // clears it to an empty string.
            if (emailStatus.status.equals("subscribed")) {

                advertAdapter.setUsername(emailStatus.email);
            } else {

                advertAdapter.setUsername("");
            }


            advertAdapter.notifyDataSetChanged();

            advertPagerAdapter.notifyDataSetChanged();
        }

        // Runs after every reply, so the first non-empty list to arrive ends the shimmer.
        if (this.hasAnyContent()) {

            this.showContent();
        }
    }

    @Override
    protected void resetMainUi() {
        super.resetMainUi();
        mainActivity.setNavigationVisible(true);
    }

    /**
     * Runs after onCreateView, so onRefresh can use the adapters and views built there.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Timber.tag(TAG).i("[onActivityCreated]:");

        super.onActivityCreated(savedInstanceState);

        // onRefresh returns early if there is no presenter, which onAttach creates.
        this.onRefresh();
    }

    /**
     * Keeps the host as MainActivity (the cast fails for any other host), creates the presenter,
     * and builds the nearest-city adapter early because cityClickListener is already set by field
     * initialization.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mainActivity = (MainActivity) context;
        presenter = new RouteListHandler(this, getSession());

        nearestCityAdapter = new CityAdapter2(getContext(), getSession().getNearestCity(), cityClickListener);

        // The isRegistered check avoids registering the same subscriber twice when the fragment is
        // attached again; onDestroy unregisters.
        if (!EventBusHolder.eventBus.isRegistered(this)) {
            EventBusHolder.eventBus.register(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the whole view tree and every adapter other than the nearest-city one; bindData
        // and onRefresh rely on these fields, so neither may run before this returns.
        View view = inflater.inflate(2131558542, container, false);

        viewPager = view.findViewById(R.id.view_pager);
        dotsIndicator = view.findViewById(R.id.dots_indicator);
        PageChangeListener pageChangeListener = new PageChangeListener();

        // The pager only supplies page count and position to the dots indicator; the visible promo
        // cards are in advertRecycler.
        advertPagerAdapter = new AdvertPagerAdapter();

        viewPager.setAdapter(advertPagerAdapter);

        dotsIndicator.attachTo(viewPager);

        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        contentView = view.findViewById(R.id.content_view);
        emptyView = view.findViewById(R.id.empty_view);

        nearestCityContainer = view.findViewById(R.id.nearest_city_container);

        searchView = view.findViewById(R.id.search_layout);
        bannerPager = (LoopingViewPager)view.findViewById(R.id.bannerPager);
        bannerIndicator = (CustomShapePagerIndicator)view.findViewById(R.id.bannerIndicator);
        menuView = view.findViewById(R.id.menu);
        cityText = view.findViewById(R.id.city_text);
        nearbySection = view.findViewById(R.id.nearby_section);
        showAllButton = view.findViewById(R.id.button_show);
        countryButton = view.findViewById(R.id.button_country);
        locationView = view.findViewById(R.id.location_view);
        languageHint = view.findViewById(R.id.language_hint);
        countryText = view.findViewById(R.id.country_text);
        flagImage = view.findViewById(R.id.flag_image);

        // Tapping the location view requests fine location and reloads the home data once it is
        // available.
        locationView.setOnClickListener(v -> {
            onLocationClick(v);
        });

        // Switches the grid to every nearest country and records FULL in the static mode so later
        // updateCountries calls keep the full list.
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                countries.clear();
                countries.addAll(getSession().getNearestCountry());

                countryAdapter.setRegions(countries);

                showAllButton.setVisibility(View.GONE);

                mode = AppEdition.FULL;
            }
        });
        // The selected dot is a 16 by 16 pixel view; the unselected dots below use the same
        // drawable at 40 percent alpha.
        bannerIndicator.setHighlighterViewDelegate(new Function1<FrameLayout, View>() {
            @Override
            public View invoke(FrameLayout frameLayout) {
                View view = new View(getContext());
                view.setLayoutParams(new FrameLayout.LayoutParams(16, 16));
                view.setBackgroundResource(2131230901);
                return view;
            }
        });
        bannerIndicator.setUnselectedViewDelegate(new Function1<LinearLayout, View>() {
            @Override
            public View invoke(LinearLayout linearLayout) {
                View view = new View(getContext());
                view.setLayoutParams(new LinearLayout.LayoutParams(16, 16));
                view.setBackgroundResource(2131230901);
                view.setAlpha(0.4f);

                return view;
            }
        });
        // Forwards the looping pager's scroll position and offset to the indicator so the
        // highlighted dot moves with the swipe.
        bannerPager.setOnIndicatorProgress(new Function2<Integer, Float, Unit>() {
            @Override
            public Unit invoke(Integer integer, Float aFloat) {
                bannerIndicator.onPageScrolled(integer, aFloat);
                return null;
            }
        });

        searchView.setOnClickListener(v -> {
            onSearchClick(v);
        });
        menuView.setOnClickListener(v -> {onMenuClick(v);});

        countryButton.setOnClickListener(v -> onCountryButtonClick(v));

        nearestCityRecycler      = view.findViewById(R.id.nearest_city_list);
        nearbyRecycler           = view.findViewById(R.id.nearby_list);
        popularRecycler          = view.findViewById(R.id.popular_list);
        topListeningRecycler     = view.findViewById(R.id.listen_at_home_list);
        countryRecycler          = view.findViewById(R.id.country_list);
        localRecycler            = view.findViewById(R.id.local_list);
        advertRecycler           = view.findViewById(R.id.advert_list);

        // Adds the same fixed spacing between each pair of promo cards.
        int spaceBetweenItems = getResources().getDimensionPixelSize(2131165219);
        advertRecycler.addItemDecoration(new SpaceItemDecoration(spaceBetweenItems));

        LinearLayoutManager nearestCityLayoutManager = new LinearLayoutManager(getContext());
        nearestCityLayoutManager.setOrientation(RecyclerView.VERTICAL);
        nearestCityRecycler.setLayoutManager(nearestCityLayoutManager);
        nearestCityRecycler.setAdapter(nearestCityAdapter);

        //nearby layout manager
        LinearLayoutManager nearbyLayoutManager = new LinearLayoutManager(getContext());
        nearbyLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        //popular layout manager
        LinearLayoutManager popularLayoutManager = new LinearLayoutManager(getContext());
        popularLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        //toplistening layout manager
        LinearLayoutManager topListeningLayoutManager = new LinearLayoutManager(getContext());
        topListeningLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        //local layout manager
        LinearLayoutManager localLayoutManager = new LinearLayoutManager(getContext());
        localLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        // Each route adapter is created on the session's current list, so cached routes show at
        // once before any reply arrives.
        nearbyAdapter = new NearbyRouteAdapter(getContext(),getSession().getNearByRoute(), new NearbyRouteAdapter.NearbyRouteListener() {
            @Override
            public void onTourClick(Tour tour) {
                openRoute(tour);
            }

            @Override
            public void onWishlistClick(int position, Tour item) {

                // All four wishlist handlers follow the same steps: logged-out users go to
                // sign-up, null items are ignored, the flag is toggled locally, the row is redrawn
                // and route details are requested again.
                if(!getSession().isLoggedIn()) {
                    launchSignUp();
                    return;
                }

                if(item == null) return;

                // Removing uses the one-argument setter while adding uses the overload with
                // context and item.
                if(item.isWishListed()) {

                    item.setWishListed(false);

                } else {

                    item.setWishListed(context, true, item);
                }

                // Redraws only the tapped row so the wishlist icon reflects the local toggle at
                // once.
                nearbyAdapter.notifyItemChanged(position);

                requestRouteDetails(item.getId());
            }

            // Opens the full route list with loadFrom 9 and a query string from resources; the
            // other sections use 10, 11 and 12.
            @Override
            public void onSectionClick() {
                Bundle param = new Bundle();
                param.putInt("loadFrom", 9);
                param.putString("q", getString(2131952426));
                RouteFragment routeFragment = RouteFragment.newInstance(param);
                showMainFragment(routeFragment);
            }
        });

        // Top-listening routes, shown as the listen-at-home section type.
        topListeningAdapter = new TourListAdapter3(getContext(),getSession().getTopListeningRoute(), new TourListAdapter3.TourListListener() {
            @Override
            public void onTourClick(Tour tour) {
                openRoute(tour);
            }

            @Override
            public void onWishlistClick(int position, Tour item) {

                if(!getSession().isLoggedIn()) {
                    launchSignUp();
                    return;
                }

                if(item == null) return;

                if(item.isWishListed()) {

                    item.setWishListed(false);

                } else {

                    item.setWishListed(context, true, item);
                }

                topListeningAdapter.notifyItemChanged(position);

                requestRouteDetails(item.getId());
            }

            @Override
            public void onSectionClick() {
                Bundle param = new Bundle();
                param.putInt("loadFrom", 10);
                param.putString("q", getString(2131952150));
                RouteFragment routeFragment = RouteFragment.newInstance(param);
                showMainFragment(routeFragment);
            }
        }, TourListAdapter3.SectionType.LISTEN_AT_HOME);

        // Popular routes, shown as the best-seller section type.
        popularAdapter = new TourListAdapter3(getContext(),getSession().getPopularRoute(), new TourListAdapter3.TourListListener() {
            @Override
            public void onTourClick(Tour tour) {
                openRoute(tour);
            }

            @Override
            public void onWishlistClick(int position, Tour item) {

                if(!getSession().isLoggedIn()) {
                    launchSignUp();
                    return;
                }

                if(item == null) return;

                if(item.isWishListed()) {

                    item.setWishListed(false);

                } else {

                    item.setWishListed(context, true, item);
                }

                popularAdapter.notifyItemChanged(position);

                requestRouteDetails(item.getId());
            }

            @Override
            public void onSectionClick() {
                Bundle param = new Bundle();
                param.putInt("loadFrom", 11);
                param.putString("q", getString(2131951717));
                RouteFragment routeFragment = RouteFragment.newInstance(param);
                showMainFragment(routeFragment);
            }
        }, TourListAdapter3.SectionType.BEST_SELLER);

        // Local routes, whose section opens the route list searched by the user's language name
        // rather than a resource string.
        localAdapter = new TourListAdapter3(getContext(),getSession().getLocalRoutes(), new TourListAdapter3.TourListListener() {
            @Override
            public void onTourClick(Tour tour) {
                openRoute(tour);
            }

            @Override
            public void onWishlistClick(int position, Tour item) {

                if(!getSession().isLoggedIn()) {
                    launchSignUp();
                    return;
                }

                if(item == null) return;

                if(item.isWishListed()) {

                    item.setWishListed(false);

                } else {

                    item.setWishListed(context, true, item);
                }

                localAdapter.notifyItemChanged(position);

                requestRouteDetails(item.getId());
            }

            @Override
            public void onSectionClick() {
                Bundle param = new Bundle();
                param.putInt("loadFrom", 12);
                param.putString("q", AppPrefs.getUserLanguageName());
                RouteFragment routeFragment = RouteFragment.newInstance(param);
                showMainFragment(routeFragment);
            }
        }, TourListAdapter3.SectionType.LOCAL);

        // Built on the initial advertCards list; later card lists arrive through setItems in
        // bindData.
        advertAdapter = new PromoAdapter(getContext(), advertCards, new PromoAdapter.OnPromoActionListener() {
            @Override
            public void onSocialLinkClick(String link) {
                // A null link is ignored; otherwise the outbound link is tracked and opened in a
                // viewer chosen by the system.
                if(link != null) {
                    Analytics.INSTANCE.trackSocialOutbound(link);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    // NEW_TASK starts the viewer in its own task instead of this one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onUsernameSubmit(String username) {
                subscribeNewsletter(username);
            }
        });

        // Shares the countries list, so the grid shows whatever updateCountries or the show-all
        // button last put in it.
        countryAdapter = new RegionAdapter(getContext(), countries, country -> {
            onCountryClick(country);
        });

        localRecycler.setLayoutManager(localLayoutManager);
        localRecycler.setAdapter(localAdapter);

        nearbyRecycler.setLayoutManager(nearbyLayoutManager);
        nearbyRecycler.setAdapter(nearbyAdapter);

        popularRecycler.setLayoutManager(popularLayoutManager);
        popularRecycler.setAdapter(popularAdapter);


        topListeningRecycler.setLayoutManager(topListeningLayoutManager);
        topListeningRecycler.setAdapter(topListeningAdapter);

        // Three columns with 12 dp spacing converted to pixels for the current screen.
        countryRecycler.setLayoutManager(new GridLayoutManager(getContext(), 3));
        countryRecycler.addItemDecoration(new GridSpacingDecoration(3, (int) SolleDorUtils.dpToPx(12, getContext()), true));
        countryRecycler.setAdapter(countryAdapter);

        LinearLayoutManager advertLayoutManager = new LinearLayoutManager(getContext());
        advertLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        advertRecycler.setLayoutManager(advertLayoutManager);

        advertRecycler.setAdapter(advertAdapter);

        // Keeps the dots in step with the horizontal card list by moving the hidden pager to the
        // last fully visible card.
        advertRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                // findLastCompletelyVisibleItemPosition gives -1 when no card is fully visible, so
                // the pager is left as it is.
                if (position >= 0) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });


        // Built on the cached banner list so a returning user sees banners before the banner
        // request completes.
        bannerAdapter = new BannerPagerAdapter(getSession().getListBanner(), true);
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.updateIndicatorCounts(getSession().getListBanner().size());
        if(getSession().getListBanner().size()<=1)
            bannerIndicator.setVisibility(View.INVISIBLE);
        else
            bannerIndicator.setVisibility(View.VISIBLE);

        // These read values already in the session, so labels are correct before any new reply.
        updateLanguageHint();
        updateCityName();
        updateCountryCount();

        // When offline, shows a message dialog: code 10007 on the first run, 10005 after that;
        // onPositiveButtonClicked opens the library tab for 10005.
        if (!SolleDorUtils.isNetworkConnectedOrConnecting(getContext())) {

            if(AppPrefs.isFirstTime()) {
                SolleDorUtils.showSimpleMessageDialog(getActivity(), this, 2131952310, 10007);
            }else {
                SolleDorUtils.showSimpleMessageDialog(getActivity(), this, 2131952309, 10005);
            }
        }

        return view;
    }

    /**
     * Undoes the onAttach registration so the bus holds no reference to a destroyed fragment.
     */
    @Override
    public void onDestroy() {

        // displayedUris is shared static state; clearing it lets images fade in again next time.
        FadeInImageListener.displayedUris.clear();
        EventBusHolder.eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Used here only as a signal that the session location may have changed: it reloads once after
     * a pending permission request, and only if the location is no longer the default.
     */
    @Subscribe
    public void onEvent(CommentList data) {
        if(awaitingLocationPermission) {
            if(!getSession().isLocationDefault()) {
                awaitingLocationPermission = false;
                reloadHomeData();
            }
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

        // Dialog 10001 (startTourWithPermission) has Settings as its neutral button.
        if (requestCode == 10001) {

            SolleDorUtils.openLocationSettings(getContext());
        }
    }

    /**
     * Releases the promo adapter whenever the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        advertAdapter.release();
    }

    /**
     * Only codes 10005, 10017 and 10000 act; any other code is ignored.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {

        switch (requestCode) {

            case 10005:

                // isAdded guards the cast and call, since getActivity is null once the fragment is
                // detached.
                if(isAdded()) {

                    ((MainActivity)getActivity()).openLibraryTab();
                }

                break;

            case 10017:

                if(isAdded()) {

                    ((MainActivity)getActivity()).openLibraryTab();
                }

                break;

            // The positive button of dialog 10000 opens the system location settings.
            case 10000:

                SolleDorUtils.openLocationSettings(getContext());

                break;

        }
    }

    /**
     * Handles code 1 from requestLocationPermission and code 12 from the background-location and
     * tour paths.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // A grant here only logs; the reload follows the CommentList event once the session
            // location is updated.
            case 1:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Timber.tag(TAG).i("permission MY_PERMISSION_ACCESS_LOCATION was granted");

                } else {

                    // On denial the background-location prompt runs, which may ask again with code
                    // 12.
                    this.showBackgroundLocationPrompt();

                    Timber.tag(TAG).i("permission MY_PERMISSION_ACCESS_LOCATION was denied");
                }

                break;

            case 12: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Timber.tag(TAG).i("permission MY_PERMISSION_ACCESS_FINE_LOCATION was granted");

                    // A grant refreshes the lists and returns without the prompt path below.
                    onRefresh();

                    return;

                } else {

                    this.showBackgroundLocationPrompt();

                    Timber.tag(TAG).i("permission MY_PERMISSION_ACCESS_FINE_LOCATION was denied");
                }

                break;

            }
        }
    }

    /**
     * The prompt check runs on each resume while attached, so a later grant or denial is picked up
     * when the user returns.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (getContext() != null && getActivity() != null) {

            showBackgroundLocationPrompt();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Requests only the lists the session lacks (null or empty) and counts the requests. Cached
     * lists are left as they are, so switching tabs does not refetch them; onReset forces the
     * fetch instead.
     */
    @Override
    public void onRefresh() {

        // Before onAttach there is no presenter and nothing can be requested.
        if(presenter == null) return;

        int refreshCount = 0;

        if (getSession().getListBanner() == null || getSession().getListBanner().isEmpty()){

            Bundle param = new Bundle();
            presenter.deliver(139, param);

            refreshCount = 1;

        }

        // Local routes exist only for non-English users; for English any cached local routes are
        // dropped and the hint hidden.
        if (!AppPrefs.getUserLanguageCode().equals("en")) {

            if (getSession().getLocalRoutes() == null || getSession().getLocalRoutes().isEmpty()) {

                this.requestLocalRoutes();

                ++refreshCount;
            }

        } else {

            // Clears the session's list object in place; localAdapter was built on that list when
            // the view was created.
            getSession().getLocalRoutes().clear();

            languageHint.setVisibility(View.GONE);
        }

        if (getSession().getNearByRoute() == null || getSession().getNearByRoute().isEmpty()) {

            this.requestNearbyRoutes();

            // Hidden until the reply arrives; bindData shows the section only if routes came back.
            nearbySection.setVisibility(View.GONE);

            ++refreshCount;
        }

        if (getSession().getTopListeningRoute() == null || getSession().getTopListeningRoute().isEmpty()) {

            this.requestTopListeningRoutes();

            ++refreshCount;
        }

        if (getSession().getPopularRoute() == null || getSession().getPopularRoute().isEmpty()) {

            this.requestPopularRoutes();

            ++refreshCount;
        }

        if (getSession().getNearestCity() == null || getSession().getNearestCity().isEmpty()) {

            this.requestNearestCities();

            ++refreshCount;
        }

        // When countries are already cached, the grid is redrawn from them under the current mode.
        if (getSession().getNearestCountry() == null || getSession().getNearestCountry().isEmpty()) {

            this.requestNearestCountries();

            ++refreshCount;
        } else {

            this.updateCountries();
        }

        // Sent on every refresh regardless of the cache; the AdvertCards reply is handled in
        // bindData.
        presenter.deliver(166, new Bundle());

        ++refreshCount;

        if (refreshCount == 0) {

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainActivity.showLoading(false);
                }
            }, 1000);
        }

        // Cached data is enough to end the shimmer at once, without waiting for any reply.
        if (this.hasAnyContent()) {

            this.showContent();
        }
    }

    /**
     * Checks that GPS is on and, before Android Q, that fine location is granted, then starts
     * StartTourActivity; each permission request uses code 12.
     */
    public void startTourWithPermission() {

        // With GPS off a dialog with code 10001 is shown instead, and its neutral button opens
        // location settings.
        if(!SolleDorUtils.isGpsProviderEnabled(getActivity())) {

            SolleDorUtils.showSimpleDialog(
                    getActivity(),
                    HomeFragment.this,
                    null,
                    getString(2131952319),
                    getString(2131951733),
                    null,
                    getString(2131951742),
                    10001);
        }else if (getContext() != null && getActivity() != null) {

            //get permission. start tour activity

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(true);
                        builder.setTitle(getString(2131952693));
                        builder.setMessage(getString(2131952265));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12);
                            }
                        });
                        builder.create().show();

                    } else {

                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setCancelable(false);
                            builder.setTitle(getString(2131952693));
                            builder.setMessage(getString(2131952265));
                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 12);
                                }
                            });
                            builder.create().show();

                        } else {

                            startActivity(new Intent(mainActivity, StartTourActivity.class));
                        }
                    }

                } else {

                    // Below Q, a missing fine-location grant is requested with code 12; a grant
                    // later triggers onRefresh, not the tour start.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);

                    } else {

                        startActivity(new Intent(mainActivity, StartTourActivity.class));
                    }
                }

            } else {


                // From Android Q on, the tour starts without any permission check here.
                startActivity(new Intent(mainActivity, StartTourActivity.class));
            }
        }
    }
    /**
     * Forces a fresh fetch of banners, local, nearby, top-listening and popular routes and nearest
     * cities, whatever the session holds.
     */
    @Override
    public void onReset() {

        //refresh
        Bundle param = new Bundle();
        presenter.deliver(139, param);

        if (!AppPrefs.getUserLanguageCode().equals("en")) {

            this.requestLocalRoutes();

        } else {

            getSession().getLocalRoutes().clear();

            languageHint.setVisibility(View.GONE);
        }

        this.requestNearbyRoutes();
        this.requestTopListeningRoutes();
        this.requestPopularRoutes();
        this.requestNearestCities();

        // Returns the country grid to the capped view for the next updateCountries call.
        mode = AppEdition.LITE;
    }

    /**
     * Applies a bookmark change made elsewhere to every route list that may hold that route.
     */
    @Subscribe
    public void onEvent(RouteBookmark event) {

        System.out.println("-onEvent------ChangeBookmarkEvent---------" + event);

        // The nearby adapter uses its own updateBookmark method; the three tour-list adapters use
        // updateWishListed.
        nearbyAdapter.updateBookmark(event.getRouteId(), event.isBookmark());
        localAdapter.updateWishListed(event.getRouteId(),event.isBookmark());
        popularAdapter.updateWishListed(event.getRouteId(), event.isBookmark());
        topListeningAdapter.updateWishListed(event.getRouteId(),event.isBookmark());

    }

    /**
     * Opens the route list for a tapped nearest city; logged-out users are sent to sign-up with
     * startFrom 6 instead.
     */
    CityAdapter2.CityViewHolder.OnCityClickListener cityClickListener = new CityAdapter2.CityViewHolder.OnCityClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if(getSession().isLoggedOut()){
                Intent intent = new Intent(getActivity(), SignUpActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("startFrom", 6);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }

            // Reads the city from the adapter's list by the tapped position, so it matches what is
            // shown.
            City2 city = nearestCityAdapter.getCities().get(position);
            // Cities not yet released are ignored.
            if(!city.isReleased()) {
                return;
            }
            Bundle param = new Bundle();
            param.putInt("loadFrom", 8);
            param.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
            param.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
            // Searches 25000 in the unit from prefs around the last known location, first 30
            // results, with the city name as both title and query.
            param.putString("radius", "25000");
            param.putString("unit", AppPrefs.getUnit());
            param.putString("title", city.getName());
            param.putString("city_id", city.getCityId());
            param.putString("q", city.getName());
            param.putBoolean("isFollowing", city.isFollowing());
            param.putString("start", "0");
            param.putString("limit", String.valueOf(30));

            RouteFragment routeFragment = RouteFragment.newInstance(param);
            showMainFragment(routeFragment);
        }
    };

    /**
     * Supplies blank pages only; its count follows advertCards so the dots indicator shows one dot
     * per promo card.
     */
    private class AdvertPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page is an empty View, added at index 0 and returned as its own key.
            View view = new View(getContext());

            container.addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Identity test, because instantiateItem returns the page view itself as the key.
            return view == object;
        }

        @Override
        public int getCount() {

            // Reads the field at call time, so bindData must notify this adapter after replacing
            // advertCards.
            return advertCards.size();
        }
    }

    /**
     * Reacts only to page selection; scroll and state changes are left empty.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Moves the pager to the selected page with a smooth scroll.
            viewPager.setCurrentItem(position, true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
