/*
 * Lists the current author's routes from the shared session, with a count heading above, and opens
 * the route detail screen when a route row is tapped. The tapped route is stored on the session
 * rather than put in the intent. Downloaded routes open only once preferences mark them as
 * redeemed.
 */
package app.profile;

import app.adapter.TourListAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.UserProfile2;

import app.util.AppPrefs;

public class RouteListFragment extends Fragment {
    /**
     * Integer read from the "value" argument in onAttach; it is 0 when there are no arguments or
     * no such key.
     */
    private int loadFrom;
    private TourListAdapter routeAdapter;
    private RecyclerView routeList;
    private SessionState session;
    private AppCompatTextView routeCountText;

    public RouteListFragment() {}

    @NonNull
    public static RouteListFragment newInstance(@Nullable Bundle bundle) {
        RouteListFragment fragment = new RouteListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void openRouteDetail() {
        // The intent carries only a source extra; the route itself is stored on the session just
        // before this call.
        Intent intent = new Intent(getActivity(), RouteDetailActivity.class);
        intent.putExtra("source", "Tour Publisher");
        startActivity(intent);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            loadFrom = bundle.getInt("value");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes, container, false);
        return view;
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        routeCountText = view.findViewById(R.id.route_count_text);
        routeCountText = view.findViewById(R.id.route_count_text);
        routeList = view.findViewById(R.id.route_list);

        session = SolleDorApp.getInstance().getAppState();
        UserProfile2 author = session.getCurrentAuthor();
        // Fills the format string with the route count, so three routes pass 3. The lint
        // suppression above silences the check on format arguments.
        routeCountText.setText(String.format(getString(R.string.authored_routes_by), author.getRoutes().size()));

        final TourListAdapter.OnTourClickListener listener = new TourListAdapter.OnTourClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores taps that arrive before the adapter exists, on an empty list, or with a
                // negative position such as RecyclerView.NO_POSITION.
                if ((routeAdapter == null) || routeAdapter.getTours().isEmpty() || (position < 0)) {
                    return;
                }
                Tour route = routeAdapter.getTours().get(position);
                if (route == null) {
                    return;
                }

                // Pinned section rows share this list but are not routes to open, so taps on them
                // do nothing.
                if (route.isPinnedSection()) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("id", String.valueOf(route.getId()));
                bundle.putInt("loadFrom", loadFrom);

                session.setCurrentRoute(route);
                // A downloaded route opens only when preferences mark its id as redeemed;
                // otherwise the tap does nothing. A route that isn't downloaded always opens.
                if (route.isDownloaded()) {
                    if (AppPrefs.isRedeemedDownloadTour(route.getId())) {
                        openRouteDetail();
                    }
                } else {
                    openRouteDetail();
                }
            }
        };

        routeAdapter = new TourListAdapter(getContext(), author.getRoutes(), listener, 0, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_list));
        routeList.addItemDecoration(divider);
        routeList.setLayoutManager(layoutManager);
        routeList.setAdapter(routeAdapter);
    }
}
