/*
 * Shows a paged list of tours that match the query passed in the "q" argument, and lets the user
 * refine the list with filters and a sort order. reloadData writes the query, filters, sort, page
 * number and location into the fragment's own argument bundle and hands it to the presenter with
 * code 102. The StatsResponse that comes back in bindData replaces the list on page 1 and is
 * appended on later pages. The scroll listener, the paging fields and the filter launcher all
 * share page, reachedEnd, loading and sortType, so a filter change must reset paging before it
 * reloads. The language and transport selections are kept in the session rather than in this
 * fragment.
 */
package app.map.routes;

import app.adapter.TourListAdapter;

import app.handler.RouteHandler2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.broadcast.ApiClient;
import app.util.AppPrefs;
import app.util.SolleDorUtils;

import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.activity.RouteListFilterActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.Language2;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;
import me.solledor.android.model.event.RouteBookmark;
import me.solledor.android.util.WrapContentLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class SearchResultsFragment extends BaseFragment {
    private final static String TAG = "TourGuide." + SearchResultsFragment.class.getSimpleName();
    private TextView languageFilterView, transportFilterView, queryView;
    private View backButton;
    private View sortView, filterContainer;
    private AppCompatTextView filterCountView;
    private AppCompatImageView filterIcon;
    private RecyclerView recyclerView;
    private Bundle arguments;
    private MainActivity activity;
    private TourListAdapter adapter;
    private List<Tour> routes = new ArrayList<>();
    /**
     * One-based page number sent as "page"; loadNextPage moves it forward and resetPaging puts it
     * back to 1.
     */
    private int page = 1;
    /**
     * Set when a response holds fewer than 10 routes, which is the per_page size, and stops the
     * scroll listener from asking for more. Example: 25 matches arrive as 10, 10 and 5, so it is
     * set after page 3; with exactly 20 matches, page 3 returns 0 routes and sets it then.
     */
    private boolean reachedEnd = false;
    /**
     * Stops the same next page from being requested twice: it is set when a next page is scheduled
     * and cleared only when an appended page arrives in bindData.
     */
    boolean loading = false;
    /**
     * Sent as "sort" with every search and handed to the filter screen as the current choice;
     * replaced by whatever that screen returns.
     */
    private String sortType = "relevance";
    /**
     * Handles the filter screen's result. On OK it takes the chosen sort, redraws the filter chips
     * from the session without clearing them, and restarts from page 1; any other result code
     * leaves everything unchanged.
     */
    ActivityResultLauncher<Intent> filterLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        sortType = data.getStringExtra("sort");
                        System.out.println("-sortType------------------" + sortType);
                        // The rating sort turns the adapter's featured flag on; every other sort
                        // turns it off.
                        if (sortType.equals("rating")) {
                            adapter.setFeaturedFlag(true);
                        } else {
                            adapter.setFeaturedFlag(false);

                        }
                        updateFilterViews(true);
                        // Paging must be reset before reloading. Otherwise the new sort would be
                        // requested at the old page number, and bindData would append to the stale
                        // list instead of replacing it.
                        resetPaging();
                        reloadData();

                    }

                }
            });

    public static SearchResultsFragment newInstance(Bundle arguments) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void resetMainUi() {
        super.resetMainUi();
        // This screen has its own back button and query bar, so the activity's action bar and
        // navigation are hidden while it is shown.
        activity.setActionBarVisible(false);
        activity.setNavigationVisible(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled here; the filter screen's result arrives through
        // filterLauncher instead.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                updateFilterViews(true);

            }

        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, because the cast throws otherwise.
        activity = (MainActivity) context;
        // Keeps the argument bundle itself, which reloadData and the item listener then write
        // request parameters into, so values stay in it between requests.
        this.arguments = getArguments();
        presenter = new RouteHandler2(this, getSession(), 0);
        // The check avoids a second registration if the fragment is attached again; onDestroy
        // undoes the registration.
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        initScrollListener();
        languageFilterView = view.findViewById(R.id.languageFilterView);
        transportFilterView = view.findViewById(R.id.transportFilterView);
        sortView = view.findViewById(R.id.sortView);
        queryView = view.findViewById(R.id.queryView);
        backButton = view.findViewById(R.id.backButton);
        filterCountView = view.findViewById(R.id.filterCountView);
        filterContainer = view.findViewById(R.id.filterContainer);
        filterIcon = view.findViewById(R.id.filterIcon);
        // Shows the query as given; reloadData reads the same key again for every request.
        queryView.setText(arguments.getString("q"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentFragmentManager().popBackStack();
            }
        });

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with the fragment's routes list; page 1 results later replace its
        // tours through setTours.
        adapter = new TourListAdapter(getContext(), routes, itemListener, 7, false);
        recyclerView.setAdapter(adapter);

        languageFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter("language");
            }
        });
        transportFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter("transport_type");
            }
        });
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter("sort");
            }
        });
        // The filter-count button opens the filter screen on its sort section, the same as the
        // sort view does.
        filterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter("sort");
            }
        });
        // On first display, the session filters are reset to the user's language plus English
        // before the first request, so the initial search already uses them.
        updateFilterViews(false);
        reloadData();
        return view;
    }

    @Override
    public void onDestroy() {
        ApiClient.eventBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(RouteBookmark item) {
        adapter.setTourWishListed(item.getRouteId(), item.isBookmark());
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setActionBarVisible(false);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void bindData(Object data) {
        // Only StatsResponse payloads are handled; any other data is ignored.
        if (data instanceof StatsResponse) {
            StatsResponse response = (StatsResponse) data;
            if (response.getRoutes().size() < 10) {
                reachedEnd = true;
            }
            // Page 1 replaces the list and scrolls to the top, because it follows a new search or
            // a filter change. Later pages are appended to the adapter's list and release the
            // loading guard.
            if (page == 1) {
                adapter.setTours(response.getRoutes());
                refreshAdapter();
                recyclerView.scrollToPosition(0);
            } else {
                adapter.getTours().addAll(response.getRoutes());
                refreshAdapter();
                loading = false;
            }
        }

    }

    //<editor-fold desc="Utility">
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void openFilter(String type) {
        // Filtering is offered only to signed-in users; others see an alert and nothing is
        // launched.
        if (!getSession().isLoggedIn()) {
            SolleDorUtils.showAlertDialog(requireContext(), "", getString(R.string.sign_in_to_use_feature));
            return;
        }
        Intent intent = new Intent(getActivity(), RouteListFilterActivity.class);
        intent.putExtra("sort", sortType);
        intent.putExtra("type", type);
        intent.putExtra("isShowRelevance", true);
        filterLauncher.launch(intent);
    }

    private void resetPaging() {
        page = 1;
        reachedEnd = false;
    }

    /**
     * Redraws the language and transport chips and the combined filter badge from the session's
     * filter sets. With keepFilters false, it first rebuilds the language filter: both sets are
     * cleared, then the index of every session language whose code is the user's language or "en"
     * is added. Example: user language "de" with the list [en, fr, de] gives indexes {0, 2}. If no
     * user language is stored, both filters stay empty.
     */
    private void updateFilterViews(boolean keepFilters) {
        if (!keepFilters) {
            getSession().getLanguageFilter().clear();
            getSession().getTransportFilter().clear();
            String userLanguage = AppPrefs.getUserLanguageCode();
            if (userLanguage != null && !TextUtils.isEmpty(userLanguage)) {
                for (int i = 0; i < getSession().getLanguageList().size(); i++) {
                    Language2 language = getSession().getLanguageList().get(i);
                    String code = language.getCode();
                    if (code.equals(userLanguage) || code.equals("en")) {
                        // Indexes into the session's language list are stored, not the language
                        // codes.
                        getSession().getLanguageFilter().add(i);
                    }
                }
            }
        }
        boolean selectedLanguage = false;
        // Any selection colours the chip blue and no selection colours it grey; the label text is
        // the same in both cases.
        if (getSession().getLanguageFilter().size() > 0) {
            selectedLanguage = true;
            languageFilterView.setText(getString(R.string.language));
            languageFilterView.setTextColor(getContext().getResources().getColor(R.color.blue_03bbd4));
        } else {
            languageFilterView.setText(getString(R.string.language));
            languageFilterView.setTextColor(getContext().getResources().getColor(R.color.txt_808080));
        }
        boolean selectedTransport = false;
        if (getSession().getTransportFilter().size() > 0) {
            selectedTransport = true;
            transportFilterView.setText(getString(R.string.transport));
            transportFilterView.setTextColor(getContext().getResources().getColor(R.color.blue_03bbd4));
        } else {
            transportFilterView.setText(getString(R.string.transport));
            transportFilterView.setTextColor(getContext().getResources().getColor(R.color.txt_808080));
        }

        // The badge shows the total number of selected entries across both filters, so two
        // languages and one transport show 3. With no selection the badge is hidden and the icon
        // turns grey.
        if (!selectedLanguage && !selectedTransport) {
            // no need to show number
            filterCountView.setVisibility(View.GONE);
            filterContainer.setBackgroundResource(R.drawable.select_filters_btn_background);
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.txt_808080));

        } else {
            filterCountView.setText(String.valueOf(getSession().getLanguageFilter().size() +
                    getSession().getTransportFilter().size()));
            filterCountView.setVisibility(View.VISIBLE);
            filterContainer.setBackgroundResource(R.drawable.select_filters_selected_btn_background);
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue_03bbd4));
        }
    }
    //</editor-fold>

    //<editor-fold desc="Listeners">
    TourListAdapter.OnTourClickListener itemListener = new TourListAdapter.OnTourClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Ignores clicks that arrive with no adapter, an empty list or a negative position.
            if (adapter == null || adapter.getTours().isEmpty() || position < 0) {
                return;
            }
            final Tour route = adapter.getTours().get(position);
            if (route == null) {
                return;
            }
            // Pinned section entries react neither to the bookmark icon nor to opening.
            if (route.isPinnedSection()) {
                return;
            }
            /*
             * Bookmark
             * */
            if (view.getId() == R.id.wish_list) {
                // Tapping the bookmark icon toggles the wish-list state locally, redraws that row
                // and sends code 155 with the route id; users who are not signed in are sent to
                // sign-up instead.
                if (!getSession().isLoggedIn()) {
                    launchSignUp();
                    return;
                }
                route.setWishListed(context,
                        !route.isWishListed(), route);
                adapter.notifyItemChanged(position);
                // route_id is written into the shared argument bundle, so it also stays there for
                // later search requests.
                arguments.putString("route_id",
                        route.getId());
                presenter.deliver(155,
                        arguments);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("id", String.valueOf(route.getId()));

            // The route is stored in the session before the detail screen starts; the intent
            // itself carries only the source label.
            getSession().setCurrentRoute(route);
            // A downloaded route opens only if its download is marked as redeemed; otherwise the
            // tap does nothing. A route that is not downloaded always opens.
            if (route.isDownloaded()) {
                boolean status = AppPrefs.isRedeemedDownloadTour(route.getId());
                if (status) {
                    Intent intent = new Intent(context, RouteDetailActivity.class);
                    intent.putExtra("source", "Search Screen");
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(context, RouteDetailActivity.class);
                intent.putExtra("source", "Search Screen");
                startActivity(intent);
            }

        }
    };

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Requests the next page once the last tour is visible, unless the end has been
                // reached or a page is already pending.
                if (!reachedEnd && !loading) {
                    if (linearLayoutManager != null && linearLayoutManager.findLastVisibleItemPosition() == adapter.getTours().size() - 1) {
                        loadNextPage();
                        // The flag is set right after scheduling. Because the request itself runs
                        // 1000 ms later, this flag is what stops further scroll callbacks from
                        // moving the page on again in the meantime.
                        loading = true;
                    }
                }
            }
        });
    }

    private void loadNextPage() {
        // The page number moves on at once, while the request runs one second later on a Handler
        // tied to the current thread's looper.
        page++;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadData();
            }
        }, 1000);
    }

    private void reloadData() {
        // The "" default keeps an absent query from being sent as null.
        String query = arguments.getString("q", "");
        Timber.tag(TAG).d("[onReloadData] query " + query);
        arguments.putString("search_route", query);
        // A fixed radius value, sent as a string like every other parameter, alongside the user's
        // unit.
        arguments.putString("radius", "25000");
        arguments.putString("unit", AppPrefs.getUnit());
        arguments.putString("languages", getSession().getLanguageFilterString());
        arguments.putString("transports", getSession().getTransportFilterString());
        arguments.putString("page", String.valueOf(page));
        // Must stay equal to the 10 that bindData uses to detect the last page; if the two differ,
        // reachedEnd is set too early or never.
        arguments.putString("per_page", String.valueOf(10));
        arguments.putString("sort", sortType);
        // lat and lng come from the session's last known location and are sent as decimal strings.
        arguments.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
        arguments.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));
        // Code 102 is the search request, whose StatsResponse bindData handles.
        presenter.deliver(102, arguments);
    }

    //</editor-fold>
}
