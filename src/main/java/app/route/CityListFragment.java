/*
 * Shows the session's city list, lets the user filter it by typed text, and opens a route list for
 * a tapped city. onAttach creates the RouteHandler presenter and the adapter. onCreateView puts
 * the adapter into a vertical RecyclerView. onActivityCreated registers with the event bus and
 * calls onRefresh, which delivers requests 101, 139 and 102 through the presenter. loadData pushes
 * the session's city list into the adapter. onResume asks logged-in users for location permission,
 * and a granted result triggers another refresh.
 */
package app.route;

import app.adapter.TourListAdapter2;

import app.handler.RouteHandler;

import app.map.routes.RouteFragment;

import adapters.HomeFragment;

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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import app.broadcast.ApiClient;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.City2;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CityListFragment extends BaseFragment implements  View.OnClickListener,
        ISimpleDialogListener,
        SearchView.OnQueryTextListener{

    /**
     * Timber tag used by every log call in this class.
     */
    private static final String logTag = "AudioTours." + CityListFragment.class.getSimpleName();

    /**
     * Read from the "loadFrom" argument in onAttach, and -1 when there are no arguments or the key
     * is absent; only navigateBack reads it, for logging.
     */
    private int loadFrom;
    /**
     * Set in onAttach by casting the context, so the host must be a MainActivity or onAttach
     * throws ClassCastException.
     */
    private MainActivity mainActivity;

    RecyclerView recyclerView;
    LinearLayout emptyLayout;
    /**
     * Created in onAttach, before onCreateView attaches it to the RecyclerView.
     */
    TourListAdapter2 cityAdapter;

    /**
     * Checked in onAttach; when it is null, loadFrom falls back to -1.
     */
    private Bundle arguments;

    /**
     * Sends logged-out users to sign-up, and opens the route list for the tapped city for
     * logged-in users.
     */
    TourListAdapter2.TourViewHolder.OnTourClickListener cityClickListener = new TourListAdapter2.TourViewHolder.OnTourClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            if(getSession().isLoggedOut()){
                Intent intent = new Intent(getActivity(), SignUpActivity.class);
                Bundle extras = new Bundle();
                extras.putInt("startFrom", 6);
                intent.putExtras(extras);
                startActivity(intent);
            }else{
                // The position comes from the adapter, so it is read from the filtered list: after
                // a query, position 0 is the first match, not the first city in the session.
                City2 city = cityAdapter.getFilteredTours().get(position);
                // Taps on unreleased cities are ignored, with no navigation and no analytics
                // event.
                if (!city.isReleased()) {
                    return;
                }

                Bundle extras = new Bundle();
                extras.putInt("loadFrom", 0);
                // Coordinates come from the session's last known location and are sent as strings.
                // The query uses radius 25000, a page of 30 starting at 0, and the unit chosen in
                // AppPrefs.
                extras.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
                extras.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
                extras.putString("radius", "25000");
                extras.putString("unit", AppPrefs.getUnit());
                extras.putString("title", city.getName());
                extras.putString("city_id", city.getCityId());
                extras.putString("q", city.getName());
                extras.putString("start", "0");
                extras.putString("limit", String.valueOf(30));

                RouteFragment routeFragment = RouteFragment.newInstance(extras);
                showMainFragment(routeFragment);

                JSONObject eventProperties = new JSONObject();
                try{
                    eventProperties.put("Name", city.getName());
                    // This is the city's index in the full session list plus one, so it is 1-based
                    // and ignores the filter. A city at index 4 is logged as 5, and a city not
                    // found (-1) would be logged as 0.
                    eventProperties.put("Position in list", getSession().getCityList().indexOf(city) +1);
                    eventProperties.put("Search", false);
                }catch(JSONException e){

                }

                Amplitude.getInstance().logEvent("Select City", eventProperties);

            }
        }
    };

    @Override
    public void loadData() {
        Timber.tag(logTag).d("%s", "[invalidate]:");
        Timber.tag(logTag).d("getAppDataModel().getCityList() = %s", getSession().getCityList().size());
        cityAdapter.setTours(getSession().getCityList());
    }

    @Override
    public void bindData(Object baseResponse) {

    }

    /**
     * Returns to the home screen by showing a new HomeFragment.
     */
    private void navigateBack(){
        Timber.tag(logTag).d("onBackImplement.loadFrom="+loadFrom);

        HomeFragment fragment = new HomeFragment();
        showMainFragment(fragment);
        showMainFragment(fragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the passed menu removes every item, so no action items show while this fragment
        // builds the menu.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.tag(logTag).d("onOptionsItemSelected");
        // Only the action bar's up button (android.R.id.home) is handled; any other item returns
        // false so another handler can take it.
        switch(item.getItemId()){
            case android.R.id.home:
                Timber.tag(logTag).d("click to home back on tabbar");
                navigateBack();
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Timber.tag(logTag).i( "[onActivityCreated]:");
        super.onActivityCreated(savedInstanceState);

        // Paired with unregister in onDestroy. Greenrobot EventBus throws if the same subscriber
        // registers twice, so a view recreated from the back stack does not register again.
        if (!ApiClient.eventBus.isRegistered(this)) {
            // Greenrobot EventBus rejects register for a class with no @Subscribe method, so
            // onReceiveEventBus is what makes this call valid.
            ApiClient.eventBus.register(this);
        }

        // Loads data as soon as the activity is ready; the presenter is already set because
        // onAttach runs first.
        onRefresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
        presenter = new RouteHandler(this, getSession());
        // The adapter starts with the session's current city list, so rows can show before the
        // refresh returns.
        cityAdapter = new TourListAdapter2(getContext(), getSession().getCityList(), cityClickListener);

        if(arguments != null){
            loadFrom = arguments.getInt("loadFrom", -1);
        }else{
            loadFrom = -1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        mainActivity.setActionBarVisible(true);
        setMainBarVisible(true);

        View v = inflater.inflate(R.layout.fragment_city_list, container, false);
        emptyLayout = v.findViewById(R.id.empty_layout);
        recyclerView = v.findViewById(R.id.recycler_view);

        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext());
        verticalLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(verticalLayoutManager);
        recyclerView.setAdapter(cityAdapter);

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext());
        horizontalLayoutManager.setOrientation(RecyclerView.HORIZONTAL);

        // With a network available the view is returned at once, and the dialog and scroll
        // listener below apply only when offline.
        if (SolleDorUtils.isNetworkConnectedOrConnecting(getContext())) {
            return v;
        }
        // First-run users get a different no-network message with code 10007, which has no case in
        // onPositiveButtonClicked. Other users get 10005, whose positive button opens the library
        // tab.
        if(AppPrefs.isFirstTime()){
            SolleDorUtils.showSimpleMessageDialog(getActivity(), this, R.string.message_no_network_langs, 10007);
        }else{
            SolleDorUtils.showSimpleMessageDialog(getActivity(), this, R.string.message_no_network, 10005);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });



        return v;
    }


    @Override
    public void onDestroy() {
        // Undoes the registration made in onActivityCreated.
        ApiClient.eventBus.unregister(this);
        // displayedUris is static, so clearing it affects every user of FadeInImageListener, not
        // just this list.
        FadeInImageListener.displayedUris.clear();
        super.onDestroy();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Codes 10017 and 10005 open the library tab, guarded by isAdded so getActivity is
        // attached. Code 10000 opens system location settings, and other codes do nothing.
        switch (requestCode){
            case 10017:
                if (isAdded()){
                    ((MainActivity)getActivity()).openLibraryTab();
                }
                break;
            case 10005:
                if (isAdded()){
                    ((MainActivity)getActivity()).openLibraryTab();
                }
                break;
            case 10000:
                SolleDorUtils.openLocationSettings(getContext());
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 12 is the request code passed by each requestPermissions call in
            // checkLocationPermission.
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Timber.tag(logTag).i("permission MY_PERMISSION_ACCESS_FINE_LOCATION was granted");
                    // A grant refreshes data, and requestNearbyCities reads the session's last
                    // known location again.
                    onRefresh();
                } else {
                    Timber.tag(logTag).i("permission MY_PERMISSION_ACCESS_FINE_LOCATION was denied");
                }
                return;
            }
        }
    }

    /**
     * Does nothing for logged-out users. On API levels below 29 it requests ACCESS_FINE_LOCATION
     * with code 12 when that permission is not granted. On API 29 and later the outer check is
     * false, so no request is made.
     */
    private void checkLocationPermission(){
        if(!getSession().isLoggedIn()){
            return;
        }

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (currentapiVersion >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        // Show an expanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.label_backgorund_location_permission));
                        builder.setMessage(getString(R.string.message_backgorund_location_permission));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        12);
                            }
                        });
                        builder.create().show();
                    }
                }
            } else {
                if (currentapiVersion >= Build.VERSION_CODES.Q) {
                    // We can only ask for both fine and background location in API version 29+
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setTitle(getString(R.string.label_backgorund_location_permission));
                    builder.setMessage(getString(R.string.message_backgorund_location_permission));
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    12);
                        }
                    });
                    builder.create().show();
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            12);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkLocationPermission needs both a context and an activity, so it is skipped while the
        // fragment is detached.
        if(getContext() != null && getActivity() != null){
            checkLocationPermission();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // The adapter exists only after onAttach.
        if(cityAdapter != null){
            // The adapter's Filter narrows the same list that the click handler reads by position.
            cityAdapter.getFilter().filter(text);
        }
        return true;
    }


    @Subscribe
    public void onReceiveEventBus(final Intent intent){
        // Receives Intent events posted on the event bus but takes no action on them.
        intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_RESIZING_HEIGHT");
    }

    @Override
    public void onRefresh() {
        if(presenter == null) return;
        String language = AppPrefs.getUserLanguageCode();
        // An empty stored language code is sent as "All", so a user with no saved language gets
        // request 101 with language_code=All.
        if(language.isEmpty()){
            language = "All";
        }

        Bundle data1 = new Bundle();
        data1.putString("language_code", language);
        presenter.deliver(101, data1);

        Bundle data4 = new Bundle();
        // Request 139 carries an empty bundle.
        presenter.deliver(139, data4);

        requestNearbyCities();
    }

    /**
     * Asks for up to 10 cities starting at 0 within radius 100 of the last known location,
     * filtered by the session's language code and transport filter string.
     */
    private void requestNearbyCities(){
        Bundle data4 = new Bundle();
        data4.putString("radius", "100");
        data4.putString("unit", AppPrefs.getUnit());
        data4.putString("languages", getSession().getLanguageCode());
        data4.putString("transports", getSession().getTransportFilterString());
        data4.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
        data4.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
        data4.putString("start", "0");
        data4.putString("limit", "10");

        presenter.deliver(102, data4);
    }
}
