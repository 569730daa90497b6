/*
 * Shows the Destination list passed under the "data" argument, with the "q" argument as its title.
 * Nothing is fetched here, so loadData and bindData do nothing. Tapping a row sends logged-out
 * users to sign-up; otherwise it opens a CitySearchFragment for that destination. The back button
 * pops the parent fragment manager's back stack.
 */
package app.map.routes;

import app.adapter.TourAdapter;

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

import java.util.ArrayList;
import java.util.List;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Destination;
import me.solledor.android.util.WrapContentLinearLayoutManager;

/**
 * Lists the destinations passed in the arguments; a click opens the cities of the chosen country.
 */
public class CountryListFragment extends BaseFragment {

    private RecyclerView cityList;
    private TourAdapter adapter;
    TextView titleView;
    private MainActivity activity;
    private View backButton;

    private Bundle arguments;

    /**
     * onAttach replaces this list with the one from the arguments before onCreateView hands it to
     * the adapter.
     */
    private List<Destination> cities = new ArrayList<>();

    /**
     * Passes the tapped destination's id and name on as the country_id and title that
     * CitySearchFragment reads.
     */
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
                // The position indexes the adapter's list of tours.
                Destination tour = adapter.getTours().get(position);
                Bundle bundle = new Bundle();
                bundle.putString("country_id", tour.getId());
                bundle.putString("title", tour.getName());
                // loadFrom 7 ends up in CitySearchFragment's loadFrom field, which only its back
                // handler logs.
                bundle.putInt("loadFrom", 7);
                CitySearchFragment fragment = CitySearchFragment.newInstance(bundle);
                showMainFragment(fragment);
            }
        }
    };

    public CountryListFragment() {

    }

    public static CountryListFragment newInstance(Bundle arguments) {
        CountryListFragment fragment = new CountryListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity for this cast to succeed.
        activity = (MainActivity) context;
        arguments = getArguments();
        // The arguments must be non-null. If the "data" key is missing, the list becomes null and
        // the adapter is built over null.
        cities = arguments.getParcelableArrayList("data");
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redirect_city_select_screen, container, false);
        cityList = (RecyclerView) view.findViewById(R.id.destinationList);
        titleView = (TextView) view.findViewById(R.id.headerTitle);
        backButton = view.findViewById(R.id.backButton);
        // The header shows the "q" argument, and the list under "data" gives the rows.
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
