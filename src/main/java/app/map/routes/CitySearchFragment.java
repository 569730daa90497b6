/*
 * Shows the cities of one country as a list, with buttons that swap the list for a map. onAttach
 * builds the CityHandler presenter and the adapter. onActivityCreated registers on the event bus
 * and calls onRefresh, which sends the country_id to the presenter with code 138. Replies come
 * back through bindData: a CountryCitiesResponse fills the adapter, replies to follow requests 162
 * and 163 update the selected row, and an ErrorResponse shows a dialog. Card taps open a
 * RouteFragment, and follow toggles go through toggleFollow to the presenter. onResume runs the
 * location permission check, and a grant for request 12 calls onRefresh again.
 */
package app.map.routes;

import app.adapter.FollowAdapter;

import app.event.EventBusProvider;

import app.handler.CityHandler;
import app.handler.Message2;

import app.route.CityListFragment;

import app.util.Analytics;
import app.util.AppPrefs;
import app.util.FadeInImageListener;
import app.util.SolleDorUtils;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.CountryCitiesResponse;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.City2;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Lists the cities of one country, with a switch between the list and a map.
 */
public class CitySearchFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener {

    /**
     * Log entries are tagged with CityListFragment's simple name, so search for that name when
     * reading this screen's logs.
     */
    private static final String LOG_TAG = "SolleDor." + CityListFragment.class.getSimpleName();

    RecyclerView cityList;
    /**
     * Built in onAttach over the cities list. bindData and loadData fill it through addFollows,
     * and the click listener reads rows back by position through getFollows.
     */
    FollowAdapter cityAdapter;

    LinearLayout container;
    TextView titleView;
    View backButton;
    private MainActivity activity;
    private ImageView mapToggleButton;
    private ImageView listToggleButton;
    private View mapContainer;
    /**
     * Taken from getArguments in onAttach. onCreateView, onRefresh and the card click read title
     * and country_id from it directly, so newInstance must be given a bundle that carries both.
     */
    Bundle arguments;
    /**
     * Set to -1 when there are no arguments or no loadFrom key; goBack only writes it to the log.
     */
    private int loadFrom;

    /**
     * bindData replaces this list with each CountryCitiesResponse rather than appending to it.
     */
    private List<City2> cities = new ArrayList<>();

    /**
     * Handles list rows: a card tap opens the routes for that city, and a follow toggle is passed
     * on to toggleFollow.
     */
    FollowAdapter.FollowViewHolder.FollowClickListener cityClickListener = new FollowAdapter.FollowViewHolder.FollowClickListener() {
        @Override
        public void onCardClick(final View v, int position) {
            // for not-logged-in user, launch SignUpActivity
            if(getSession().isLoggedOut()){
                // Logged-out users are sent to SignUpActivity with startFrom 6 instead of opening
                // the city.
                Intent signUpIntent = new Intent(getActivity(), SignUpActivity.class);
                Bundle b = new Bundle();
                b.putInt("startFrom", 6);
                signUpIntent.putExtras(b);
                startActivity(signUpIntent);
            } else {
                // The position indexes the adapter's own list, which may be a different object
                // from the cities field.
                City2 city = cityAdapter.getFollows().get(position);
                if(!city.isReleased()) // unreleased cities are not opened
                    return;

                // This local bundle shadows the fragment's arguments field, so the outer values
                // are reached through CitySearchFragment.this.arguments.
                Bundle arguments = new Bundle();
                arguments.putInt("loadFrom", 13);
                arguments.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude())); // this does not allow null CurrentLocation data
                arguments.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
                // The radius and the paging values are sent as strings: start 0 and limit 30 ask
                // RouteFragment for the first 30 results.
                arguments.putString("radius", "25000");
                arguments.putString("unit", AppPrefs.getUnit());
                arguments.putString("city_id", city.getCityId());
                arguments.putString("start", "0");
                arguments.putString("limit", String.valueOf(30));
                arguments.putString("q", city.getName());
                arguments.putString("limit", String.valueOf(30));
                // country_id and title are copied unchanged from this fragment's own arguments.
                arguments.putString("country_id", CitySearchFragment.this.arguments.getString("country_id"));
                arguments.putString("title", CitySearchFragment.this.arguments.getString("title"));

                RouteFragment fragment = RouteFragment.newInstance(arguments);
                showMainFragment(fragment);
                JSONObject eventProperties = new JSONObject();
                try {
                    eventProperties.put("Name",city.getName());
                    // The position is 1-based and taken from the session's city list, not from the
                    // adapter. If the city is not in that list, indexOf returns -1 and the logged
                    // value is 0.
                    eventProperties.put("Position in list",getSession().getCityList().indexOf(city) + 1);
                }catch (JSONException ignored){

                }

                // The event is logged even when a put threw, with only the properties added before
                // the throw.
                Amplitude.getInstance().logEvent("Select City",eventProperties);
            }
        }

        @Override
        public void onFollowChanged(String city_id, boolean b, int position) {
            toggleFollow(city_id, b, position);
        }
    };


    /**
     * Records the connectivity state the current map fragment was created for; showMap compares
     * against it to decide whether to rebuild.
     */
    private boolean isOnline = false;
    private BaseFragment mapFragment = null;

    /**
     * Does nothing when a map fragment already exists and either the container is hidden or
     * connectivity has not changed. Otherwise it puts a new CityMapFragment into map_container.
     * Example: the first map toggle while online creates the map, a second toggle while still
     * online returns early, and a toggle after going offline creates a new one.
     */
    private void showMap(boolean online) {
        Timber.tag(LOG_TAG).i("mIsOnline = " + isOnline + " isOnline = " + online);
        Timber.tag(LOG_TAG).i("mapFragment = " + mapFragment);

        if (  mapFragment != null && ((mapContainer.getVisibility() != View.VISIBLE)
                || isOnline == online) ) {
            return;
        }

        isOnline = online;

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putBoolean("hasLocationData", false);
        bundle.putBoolean("key_has_bound_map", true);
        mapFragment = new CityMapFragment();

        ft.replace(R.id.map_container, mapFragment);
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state, at the cost of the change not being restored later.
        ft.commitAllowingStateLoss();
    }

    public CitySearchFragment() {

    }

    /**
     * Arguments should include country_id and title, which this fragment reads in several places.
     */
    public static CitySearchFragment newInstance(Bundle arguments) {
        CitySearchFragment fragment = new CitySearchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws a ClassCastException.
        activity = (MainActivity) context;
        // The presenter is created here so that onRefresh, which returns early while it is null,
        // can reach it from onActivityCreated.
        presenter = new CityHandler(this, getSession());
        arguments = getArguments();
        // The adapter exists before the view, so onCreateView can attach it and an early bindData
        // has somewhere to put its rows.
        cityAdapter = new FollowAdapter(getContext(), cities, cityClickListener);
        if (arguments != null) {
            loadFrom = arguments.getInt("loadFrom", -1);
        } else {
            loadFrom = -1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    private void onHeightResized() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_redirect_city_route_screen, container, false);
        this.container = (LinearLayout) view.findViewById(R.id.container);
        mapContainer = view.findViewById(R.id.map_container);
        mapToggleButton = (ImageView) view.findViewById(R.id.mapToggleButton);
        listToggleButton = (ImageView) view.findViewById(R.id.listToggleButton);
        titleView = (TextView) view.findViewById(R.id.headerTitle);
        titleView.setText(arguments.getString("title"));
        cityList = (RecyclerView) view.findViewById(R.id.cityList);
        backButton = view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        cityList.setLayoutManager(layoutManager);
        cityList.setAdapter(cityAdapter);

        mapToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container is made visible before showMap is called, because showMap returns
                // early while an existing map's container is hidden.
                cityList.setVisibility(View.GONE);
                mapContainer.setVisibility(View.VISIBLE);
                showMap(SolleDorUtils.isNetworkConnected(getActivity()));
                mapToggleButton.setVisibility(View.GONE);
                listToggleButton.setVisibility(View.VISIBLE);
            }
        });

        listToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the container is hidden and the map fragment is kept, so the next map
                // toggle reuses it unless connectivity has changed.
                cityList.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.GONE);

                mapToggleButton.setVisibility(View.VISIBLE);
                listToggleButton.setVisibility(View.GONE);
            }
        });

        // When there is no connection at view creation, a dialog is shown with request code 10007
        // on first run and 10005 otherwise. onPositiveButtonClicked has a case for 10005 but none
        // for 10007.
        if(!SolleDorUtils.isNetworkConnectedOrConnecting(getContext())) {
            if(AppPrefs.isFirstTime()){
                SolleDorUtils.showSimpleMessageDialog(getActivity(), this, R.string.dialog_welcome_message, 10007);
            } else {
                SolleDorUtils.showSimpleMessageDialog(getActivity(), this, R.string.dialog_user_message, 10005);
            }
        }


        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 12 matches the code used by the requests in checkLocationPermission.
        if (requestCode == 12) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {

                Timber.tag(LOG_TAG).i("permission MY_PERMISSION_ACCESS_FINE_LOCATION was granted");
                // A granted location permission reloads the cities through the presenter.
                onRefresh();

            } else {
                Timber.tag(LOG_TAG).i("permission MY_PERMISSION_ACCESS_FINE_LOCATION was denied");
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Timber.tag(LOG_TAG).i("[onActivityCreated]:");
        super.onActivityCreated(savedInstanceState);
        // The isRegistered check stops a repeated onActivityCreated from registering twice, which
        // EventBus rejects with an exception.
        if (!EventBusProvider.eventBus.isRegistered(this)) {
            EventBusProvider.eventBus.register(this);
        }
        onRefresh();
    }

    @Override
    public void onDestroy() {
        EventBusProvider.eventBus.unregister(this);
        // Clears the shared FadeInImageListener.displayedUris collection when the fragment is
        // destroyed.
        FadeInImageListener.displayedUris.clear();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkLocationPermission needs both the context and the activity, so it runs only while
        // both are present.
        if(getContext() != null && getActivity() != null) {
            checkLocationPermission();
        }
    }

    @Override
    protected void resetMainUi() {
        activity.setActionBarVisible(false);
        activity.setNavigationVisible(false);
    }

    private void goBack() {
        Timber.tag(LOG_TAG).d("onBackImplement.loadFrom=" + loadFrom);
        getParentFragmentManager().popBackStack();
    }

    /**
     * Receives broadcast intents from the event bus.
     *
     * @param intent the broadcast intent
     */
    @Subscribe
    public void onReceiveEventBus(Intent intent) {
        // Only this one action string is acted on; any other intent on the bus is ignored.
        if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_RESIZING_HEIGHT")) {
            onHeightResized();
        }
    }

    @Override
    public void loadData() {
        Timber.tag(LOG_TAG).d("%s", "[invalidate]:");
        Timber.tag(LOG_TAG).d("getAppDataModel().getCityList() = %s", getSession().getCityList().size());
        // Adds the current cities list to the adapter again; the size that is logged is the
        // session list's, not this one's.
        cityAdapter.addFollows(cities);
    }

    /**
     * Logged-out users are sent to sign-up with codes 1 and 10015. Otherwise isFollow true sends
     * code 163, and false sends code 162 and also records analytics and a "Follow" user action.
     * bindData pairs the replies: 162 leads to updateSelectedFollowing(true) and 163 to
     * updateSelectedFollowing(false).
     */
    private void toggleFollow(String city_id, Boolean isFollow, int position)
    {
        if(!getSession().isLoggedIn()){
            SolleDorUtils.startSignUpForResult(getActivity(), 1, 10015);
            return;
        }

        Bundle arguments = new Bundle();
        if(isFollow){
            arguments.putString("city_id", city_id);
            arguments.putInt("value", position);
            Message2 message = new Message2();
            message.code = 163;
            message.data = arguments;

            presenter.handleMessage(message);
        } else {
            arguments.putString("city_id", city_id);
            arguments.putInt("value", position);
            Message2 message = new Message2();
            message.code = 162;
            message.data = arguments;

            presenter.handleMessage(message);

            // The city name is looked up in the adapter's list by the same position the row
            // reported.
            Analytics.INSTANCE.trackDestinationFollow("Country List", cityAdapter.getFollows().get(position).getName());

            // The host must be an AppBaseActivity for this cast to succeed.
            final AppBaseActivity appactivity = (AppBaseActivity) getActivity();
            appactivity.registerUserAction(true,"Follow");

        }

    }

    @Override
    public void bindData(Object data) {
        // Replies that arrive after the fragment is detached are dropped, because showing a dialog
        // and calling getString need an attached fragment.
        if(! isAdded()){
            return;
        }
        if (data instanceof ErrorResponse) {
            String errorMessage = ((ErrorResponse) data).getErrorMessage();
            Timber.tag(LOG_TAG).e(errorMessage);
            SolleDorUtils.showSimpleDialog(activity, null, null,
                    errorMessage, getString(R.string.dialog_action_ok), null, null, -10000
            );
        } else if (data instanceof Message2) {
            Message2 message = (Message2) data;
            if (message.data instanceof CountryCitiesResponse) {
                // The new list replaces the field and is then handed to the adapter.
                cities = ((CountryCitiesResponse)message.data).getCities();
                cityAdapter.addFollows(cities);
            } else if(message.requestMessage == 162) {
                cityAdapter.updateSelectedFollowing(true);
            } else if(message.requestMessage == 163) {
                cityAdapter.updateSelectedFollowing(false);
            }
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // 10000 opens location settings; 10005 and 10017 open the library tab, but only while the
        // fragment is added; any other code does nothing.
        switch (requestCode) {
            case 10000:
                SolleDorUtils.openLocationSettings(getContext());
                break;
            case 10005:
            case 10017:
                if (isAdded()) {
                    ((MainActivity) getActivity()).openLibraryTab();
                }
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    /**
     * Below SDK 29, a missing ACCESS_FINE_LOCATION grant is requested with code 12, and a grant
     * reloads the list through onRequestPermissionsResult. At SDK 29 and above the outer check is
     * false, so nothing is asked.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT < 29) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.dialog_location_setting_title));
                    builder.setMessage(getString(R.string.text_always_allow));
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    12);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                if (Build.VERSION.SDK_INT >= 29) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.dialog_location_setting_title));
                    builder.setMessage(getString(R.string.text_always_allow));
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    12);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            12);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // The presenter is null until onAttach has run, so an earlier call does nothing.
        if(presenter == null)
            return;
        Bundle bundle= new Bundle();
        bundle.putString("country_id", arguments.getString("country_id"));
        // The reply comes back through bindData as a Message2 carrying a CountryCitiesResponse.
        presenter.deliver(138, bundle);
    }
}
