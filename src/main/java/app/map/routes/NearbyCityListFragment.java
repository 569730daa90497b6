/*
 * Shows the Destination list passed under the "data" argument, with the "q" argument as its title,
 * and opens a RouteFragment for a tapped city. Logged-out users are sent to sign-up instead. A
 * logged-in tap builds search arguments from the session's last known location and the city's id
 * and name, then logs a "Select City" analytics event. loadData and bindData do nothing, and the
 * back button pops the parent back stack.
 */
package app.map.routes;

import app.adapter.TourAdapter;

import app.util.AppPrefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Destination;
import me.solledor.android.util.WrapContentLinearLayoutManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the cities passed in the arguments; a click opens the routes of the chosen city.
 */
public class NearbyCityListFragment extends BaseFragment {

    private RecyclerView cityList;
    private TourAdapter adapter;
    TextView titleView;
    private MainActivity activity;
    private View backButton;

    private Bundle arguments;

    /**
     * onAttach replaces this list with the one from the arguments.
     */
    private List<Destination> cities = new ArrayList<>();

    TourAdapter.TourViewHolder.TourClickListener itemListener = new TourAdapter.TourViewHolder.TourClickListener() {
        @Override
        public void onItemClick(final View v, final int position) {
            // for not-logged-in user, launch SignUpActivity
            if(getSession().isLoggedOut()){
                Intent signUpIntent = new Intent(getActivity(), SignUpActivity.class);
                Bundle b = new Bundle();
                b.putInt("startFrom", 6);
                signUpIntent.putExtras(b);
                startActivity(signUpIntent);
            } else {
                // The JSON object is made before the try block, so the event below is logged even
                // when a put throws.
                JSONObject eventProperties = new JSONObject();
                try {
                    // The position indexes the adapter's list of tours.
                    Destination tour = adapter.getTours().get(position);
                    Bundle arguments = new Bundle();
                    // loadFrom 7 is sent here, while CitySearchFragment sends 13 for the same
                    // RouteFragment.
                    arguments.putInt("loadFrom", 7);
                    arguments.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude())); // this does not allow null CurrentLocation data
                    arguments.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
                    // The radius and the paging values are strings: start 0 and limit 30 ask for
                    // the first 30 results within radius 25000.
                    arguments.putString("radius", "25000");
                    arguments.putString("unit", AppPrefs.getUnit());
                    arguments.putString("title", tour.getName());
                    // The destination's id is sent as city_id; unlike CitySearchFragment, no
                    // country_id is added.
                    arguments.putString("city_id", tour.getId());
                    arguments.putString("q", tour.getName());
                    arguments.putString("start", "0");
                    arguments.putString("limit", String.valueOf(30));

                    RouteFragment fragment = RouteFragment.newInstance(arguments);
                    showMainFragment(fragment);
                    eventProperties.put("Name",tour.getName());
                    // The position is 1-based and taken from the session's city list. If the
                    // destination is not found there, indexOf gives -1 and the logged value is 0.
                    eventProperties.put("Position in list",getSession().getCityList().indexOf(tour) + 1);
                }catch(JSONException ignored){

                }

                // Logged with whatever properties were set before any throw.
                Amplitude.getInstance().logEvent("Select City",eventProperties);
            }
        }
    };

    public NearbyCityListFragment() {

    }

    public static NearbyCityListFragment newInstance(Bundle arguments) {
        NearbyCityListFragment fragment = new NearbyCityListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity for this cast to succeed.
        activity = (MainActivity) context;
        arguments = getArguments();
        // The arguments must be non-null. A missing "data" key leaves the list null, and it is
        // passed to the adapter as is.
        cities = arguments.getParcelableArrayList("data");
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redirect_city_nearby_screen, container, false);
        cityList = (RecyclerView) view.findViewById(R.id.destinationList);
        titleView = (TextView) view.findViewById(R.id.headerTitle);
        backButton = view.findViewById(R.id.backButton);
        // The header text comes from the "q" argument.
        titleView.setText(arguments.getString("q"));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentFragmentManager()
                        .popBackStack();
            }
        });

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        cityList.setLayoutManager(layoutManager);
        adapter = new TourAdapter(getContext(), cities, itemListener);
        cityList.setAdapter(adapter);

        return view;
    }

    @Override
    public void loadData() {

    }

    @Override
    public void bindData(Object data) {

    }

    @Override
    protected void resetMainUi() {
        super.resetMainUi();
        // After the base reset, the action bar and the navigation are hidden for this screen.
        activity.setActionBarVisible(false);
        activity.setNavigationVisible(false);
    }

}
