/*
 * Shows a list of tours whose source is picked by the "loadFrom" argument read in onAttach: 0 city
 * list, 1 author screen, 2 explore, 3 downloaded, 4 purchased, 7 search. onAttach builds the
 * RouteListHandler2 presenter and a TourListAdapter over a list held by the session. onCreateView
 * wires the filter and sort controls and the chrome for each source. onActivityCreated then calls
 * onRefresh, which sends a request code to presenter.deliver, and loadData and bindData point the
 * adapter back at the session lists. Taps go through routeClickListener to the detail or
 * start-tour screens and are logged with Amplitude. The downloaded list also allows
 * swipe-to-remove, confirmed through the ISimpleDialogListener callbacks. EventBus registration in
 * onAttach is paired with unregistration in onDestroy.
 */
package me.solledor.android.fragment;

import app.adapter.TourListAdapter;

import app.handler.RouteListHandler2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import java.util.List;

import app.broadcast.ApiClient;

import app.route.CityListFragment;

import app.util.AppPrefs;
import app.util.FadeInImageListener;
import app.util.SolleDorUtils;

import me.solledor.android.R;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.activity.RouteListFilterActivity;
import me.solledor.android.activity.StartTourActivity;
import me.solledor.android.model.Tour;
import me.solledor.android.model.event.RouteBookmark;
import me.solledor.android.util.WrapContentLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RouteListFragment extends BaseFragment implements View.OnClickListener, ISimpleDialogListener {

    private static final String TAG = "SolleDor." + RouteListFragment.class.getSimpleName();
    /**
     * Set only through setRoutes and read only to compute the "Position in list" analytics value.
     */
    private List<Tour> routes;
    private TourListAdapter adapter;
    /**
     * The same Bundle object returned by getArguments; onRefresh and the wish-list click write
     * request keys into it, and those keys stay in it for later presenter calls.
     */
    private Bundle arguments;
    private int loadFrom;
    /**
     * Filled from "total_count" by bindData's default branch and logged there; missing keys read
     * as 0.
     */
    private int totalCount;
    private boolean noMoreUpdate;
    /**
     * Sent as "search_route" on each city, explore and search reload.
     */
    protected String searchText = "";
    private View titleBar;
    private RecyclerView routeList;
    private LinearLayout container;
    private MainActivity activity;
    private ImageView sortIcon;
    private View sortView;
    private TextView languageFilterView;
    private TextView transportFilterView;
    private AppCompatTextView filterCountText;
    private View filterButton;
    private AppCompatImageView filterIcon;

    /**
     * Stays true until the filter screen first returns RESULT_OK, and is passed to that screen as
     * "isFirst".
     */
    boolean isFirst = true;
    /**
     * Set for the purchased (4) and downloaded (3) sources and passed to the filter screen as
     * "isShowRelevance".
     */
    boolean isFromLibrary = false;
    private String userRegion;
    /**
     * Sent to the filter screen and, for purchased tours, with the reload request;
     * onActivityResult replaces it with the value the filter screen returns.
     */
    private String sortOrder = "distance";
    /**
     * Index of the row last swiped in the downloaded list; onSwiped sets it and the 10028 dialog
     * callbacks read it. NO_POSITION (-1) means no row is waiting.
     */
    private int pendingRemovePosition = RecyclerView.NO_POSITION;

    /**
     * Used by the home button when the list came from search (loadFrom 7): replaces this screen
     * with a SearchFragment whose own loadFrom is 0.
     */
    private void returnToSearch() {
        Timber.tag(TAG).d("onBackImplement");
        Bundle args = new Bundle();
        args.putInt("loadFrom", 0);
        showMainFragment(SearchFragment.newInstance(args));
    }

    public static RouteListFragment newInstance(Bundle args) {
        RouteListFragment fragment = new RouteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void navigateToHome() {
        Timber.tag(TAG).d("onBackImplement");
        showMainFragment(new CityListFragment());
    }

    /**
     * Reload request for the downloaded list; every downloaded-list path (initial load, swipe
     * removal, completed download, sign-out) goes through this one code.
     */
    private void requestDownloadRefresh() {
        presenter.deliver(132, null);
    }

    /**
     * Sizes the list container to the full display width and to the display height minus the
     * overlay height and the dipToPxInt value for 80. For example, with a 2000 px display, a 200
     * px overlay and 210 for 80, the height is 1590. For the downloaded list, an account info view
     * of 300 px lowers it to 1290. The heights come from AppPrefs each time, so calling this again
     * picks up new values.
     */
    private void resizeRouteList() {

        int windowWidth = SolleDorUtils.getDisplaySize(getActivity()).x;
        int dimens = SolleDorUtils.getDisplaySize(getActivity()).y - AppPrefs.getOverlayViewHeight();

        int heightDelta;
        heightDelta = dimens - SolleDorUtils.dipToPxInt(getContext(), 80);

        // The download manager list also leaves room for the account info view
        if (loadFrom == 3) {
            heightDelta = heightDelta - AppPrefs.getAccountInfoViewHeight();
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(windowWidth, heightDelta);
        layoutParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(layoutParams);

    }


    /**
     * Asks whether to remove the tour; the message is formatted with the tour title. Request code
     * 10028 sends the answer to onPositiveButtonClicked or onNegativeButtonClicked.
     */
    private void confirmRemoveRoute(final Tour tour) {
        SolleDorUtils.showSimpleDialog(getActivity(),
                this,
                null,
                String.format(getString(2131952283), tour.getTitle()),
                getString(2131951733),
                getString(2131951852),
                null,
                10028);
    }

    /**
     * Handles taps on list rows. A tap on the wish-list icon toggles the bookmark; any other tap
     * opens the tour and logs a "Select Tour" event.
     */
    TourListAdapter.OnTourClickListener routeClickListener = new TourListAdapter.OnTourClickListener() {

        @Override
        public void onItemClick(View view, int pos) {

            // Ignores taps that arrive while the adapter is empty or missing, or with a negative
            // position.
            if (adapter == null || adapter.getTours().isEmpty() || pos < 0)
                return;

            final Tour route = adapter.getTours().get(pos);
            if (route == null)
                return;
            // Pinned section rows are headers, not tours, so taps on them do nothing.
            if (route.isPinnedSection())
                return;

            if (view.getId() == R.id.imageView_wishList) {
                // Bookmarking needs an account, so a guest is sent to sign-up and the tour is left
                // unchanged.
                if (!getSession().isLoggedIn()) {
                    launchSignUp();
                    return;
                }
                // The flag is flipped and redrawn before the request is sent, so the icon changes
                // at once. The route id is written into the shared arguments bundle and stays
                // there for later reloads.
                route.setWishListed(!route.isWishListed());
                adapter.notifyItemChanged(pos);
                arguments.putString("route_id", route.getId());
                presenter.deliver(155, arguments);
            } else {

                Bundle args = new Bundle();
                args.putString("id", String.valueOf(route.getId()));
                args.putInt("loadFrom", loadFrom);
                // The intent below carries only the "source" extra, so the chosen tour is placed
                // on the session before the next screen starts.
                getSession().setCurrentRoute(route);

                // A downloaded tour that has been redeemed opens the detail screen; one that has
                // not goes to the start-tour flow, and every other tour opens the detail screen.
                // All paths log the "Select Tour" event.
                if (route.isDownloaded()) {
                    if (AppPrefs.isRedeemedDownloadTour(route.getId())) {
                        Intent intent = new Intent(context, RouteDetailActivity.class);
                        intent.putExtra("source", "Route List");
                        startActivity(intent);
                    } else {
                        checkLocationPermissionAndStartTour();
                    }
                } else {
                    Intent intent = new Intent(context, RouteDetailActivity.class);
                    intent.putExtra("source", "Route List");
                    startActivity(intent);
                }

                // "Position in list" is 1-based: the third tour logs 3. A tour not found by
                // indexOf logs 0. The author and downloaded sources look the tour up in their own
                // session lists, not in routes. The search source (7) adds no Source or position.
                JSONObject props = new JSONObject();
                try {
                    props.put("Name", route.getTitle());
                    props.put("Featured Tour", route.isFeaturedTour());

                    switch (loadFrom) {
                        case 0:
                            props.put("Source", "City List");
                            if (routes != null && routes.size() > 0)
                                props.put("Position in list", (routes.indexOf(route) + 1));
                            break;
                        case 1:
                            props.put("Source", "Author Screen");
                            props.put("Position in list", (getSession().getCurrentAuthor().getRoutes().indexOf(route) + 1));
                            break;
                        case 3:
                            props.put("Source", "Downloaded");
                            props.put("Position in list", (getSession().getDownloadedRouteList().indexOf(route) + 1));
                            break;
                        case 4:
                            props.put("Source", "Purchased");
                            if (routes != null && routes.size() > 0)
                                props.put("Position in list", (routes.indexOf(route) + 1));
                            break;
                        case 2:
                            props.put("Source", "Explore");
                            if (routes != null && routes.size() > 0)
                                props.put("Position in list", (routes.indexOf(route) + 1));
                            break;
                    }

                } catch (JSONException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                }
                Amplitude.getInstance().logEvent("Select Tour", props);
            }
        }

    };

    private void showShareDialog() {
    }

    /**
     * With isReset false, rebuilds the session filters to defaults: both are cleared, then the
     * language filter gets the index of each language whose code is the user's code or "en". For
     * example, with languages [de, en, fr] and user code fr, the filter becomes {1, 2}. With
     * isReset true, the session filters are kept. Either way, the labels, count badge, button
     * background and icon tint are then set from whether each filter is empty.
     */
    @SuppressLint("SetTextI18n")
    private void updateFilterIndicators(boolean isReset) {
        if(!isReset) {
            getSession().getLanguageFilter().clear();
            getSession().getTransportFilter().clear();

            String languageCode = AppPrefs.getUserLanguageCode();
            if (languageCode != null && !TextUtils.isEmpty(languageCode)) {
                for (int i = 0; i < getSession().getLanguageList().size(); i++) {
                    final String code = getSession().getLanguageList().get(i).getCode();
                    if(code.equals(languageCode) || code.equals("en")){
                        getSession().getLanguageFilter().add(i);
                    }
                }
            }
        }

        boolean languageFilterApplied = false;
        boolean tagFilterApplied = false;

        if (getSession().getLanguageFilter().size() > 0) {
            languageFilterApplied = true;
            languageFilterView.setText(getString(2131952132));
            languageFilterView.setTextColor(getContext().getResources().getColor(2131100542));
        } else {
            languageFilterView.setText(getString(2131952132));
            languageFilterView.setTextColor(getContext().getResources().getColor(2131100543));
        }
        if (getSession().getTransportFilter().size() > 0) {
            tagFilterApplied = true;
            transportFilterView.setText(getString(2131952753));
            transportFilterView.setTextColor(getContext().getResources().getColor(2131100542));
        } else {
            transportFilterView.setText(getString(2131952753));
            transportFilterView.setTextColor(getContext().getResources().getColor(2131100543));
        }

        if (languageFilterApplied || tagFilterApplied) {
            // The badge shows the total number of chosen entries: two languages and one transport
            // type show "3".
            filterCountText.setText(String.valueOf(getSession().getLanguageFilter().size() + getSession().getTransportFilter().size()));
            filterCountText.setVisibility(View.VISIBLE);
            filterButton.setBackgroundResource(2131230849);
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), 2131100542));
        } else {
            filterCountText.setVisibility(View.GONE);
            filterButton.setBackgroundResource(2131230854);
            filterIcon.setColorFilter(ContextCompat.getColor(getContext(), 2131100543));
        }
    }

    public String getSortOrder() { return sortOrder; }

    /**
     * Guests get an alert and no filter screen. Otherwise the filter screen opens with request
     * code 1, and onActivityResult handles its result. The type is "language", "transport_type" or
     * "sort".
     */
    private void openFilter(String type) {
        if (!getSession().isLoggedIn()) {
            SolleDorUtils.showAlertDialog(requireContext(), "", getString(2131952514));
            return;
        }

        Intent intent = new Intent(getActivity(), RouteListFilterActivity.class);
        intent.putExtra("sort", sortOrder);
        intent.putExtra("type", type);
        intent.putExtra("isFirst", isFirst);
        intent.putExtra("isShowRelevance", isFromLibrary);
        startActivityForResult(intent, 1);
    }

    /**
     * Returns silently for guests. With GPS off, it shows dialog 10001, whose neutral button
     * (onNeutralButtonClicked) opens location settings, and stops there. Nothing happens if the
     * fragment has no context or activity.
     */
    public void checkLocationPermissionAndStartTour() {
        if (!getSession().isLoggedIn()) return;

        if (!SolleDorUtils.isGpsProviderEnabled(getActivity())) {
            SolleDorUtils.showSimpleDialog(getActivity(),
                    this,
                    null,
                    getString(2131952319),
                    getString(2131951733),
                    null,
                    getString(2131951742),
                    10001);
            return;
        }

        boolean hasLocationPermission;
        if (getContext() != null) {
            if (getActivity() == null)
                return;
            // Below Android Q, a missing fine-location permission is requested with code 12 and
            // the method returns. The permission result goes to the host activity because
            // requestPermissions is called on it. On Q and above this block is skipped and the
            // start-tour screen opens directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                hasLocationPermission = ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                if (!hasLocationPermission) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setCancelable(true);
                        builder.setTitle(getString(2131952693));
                        builder.setMessage(getString(2131952265));
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        12);
                            }
                        });
                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                12);
                    }
                    return;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setTitle(getString(2131952693));
                    builder.setMessage(getString(2131952265));
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    12);
                        }
                    });
                    builder.create().show();
                    return;
                }
           }
            startActivity(new Intent(activity, StartTourActivity.class));
        }
    }

    /**
     * Null-safe, so it can be called before onAttach has built the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike refreshAdapter, this has no null check and needs onAttach to have run.
     */
    public void submitRoutes(List<Tour> tours) {
        adapter.setTours(tours);
    }

    public void setRoutes(List<Tour> tours) {
        routes = tours;
    }

    /**
     * Allows left swipes only. A left drag flag is set too, but onMove returns false, so rows are
     * never reordered.
     */
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT, ItemTouchHelper.LEFT) {

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                View itemView = viewHolder.itemView;
                // The label's offsets come from the row height: with a 200 px row, the text is
                // centred 100 px left of the row's right edge, with its baseline 124 px below the
                // top.
                float height = (float) itemView.getBottom() - itemView.getTop();
                float width = height / 2;

                Paint p = new Paint();
                p.setColor(Color.parseColor("#D32F2F"));

                // dX is negative while swiping left, so the red area runs from the right edge back
                // by the swiped distance. For example, right 1080 and dX -300 give a rectangle
                // from 780 to 1080.
                RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                canvas.drawRect(background, p);

                Paint textPaint = new Paint();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(24 * getResources().getDisplayMetrics().density);
                textPaint.setTextAlign(Paint.Align.CENTER);
                RectF imageRect = new RectF(itemView.getRight(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                canvas.drawText(getString(2131951894), imageRect.left - width, imageRect.top + width + 24, textPaint);
            }

            // The base call moves the row itself; the red area and label are painted first so the
            // row can slide over them.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The position is stored so the dialog callback can find the row after the user
            // answers.
            pendingRemovePosition = viewHolder.getAdapterPosition();

            if (direction == ItemTouchHelper.LEFT) {
                Tour selectedTour = adapter.getTours().get(pendingRemovePosition);
                confirmRemoveRoute(selectedTour);
            }

        }
    };

    /**
     * Points the adapter at the downloaded list for source 3 and at the shared route list for
     * every other source. It returns early once the fragment is detached.
     */
    @Override
    public void loadData() {
        Timber.tag(TAG).i("%s", "[invalidate]:");
        if (getContext() == null)
            return;

        if (loadFrom == 3) {
            adapter.setTours(getSession().getDownloadedRouteList());
        } else {
            adapter.setTours(getSession().getRouteList());
        }
        refreshAdapter();
        showShareDialog();
    }

    /**
     * Only a Bundle parameter changes anything. The purchased and downloaded sources empty their
     * session list and request a fresh load. Other sources take "total_count" and "noMoreUpdate"
     * from the bundle, with 0 and false when missing, and show the route list.
     */
    @Override
    public void bindData(Object param) {
        Timber.tag(TAG).d("[invalidate](Object param):");
        if (param instanceof Bundle) {
            Bundle bundle = (Bundle) param;
            switch (loadFrom) {
                case 4: {
                    if (getSession() == null)
                        return;

                    getSession().getRouteList().clear();
                    adapter.setTours(getSession().getRouteList());
                    // Sent with no bundle, so the filter and sort keys that onRefresh adds are not
                    // part of this request.
                    presenter.deliver(119, null);
                    break;
                }
                case 3: {
                    if (getSession() == null)
                        return;

                    getSession().getDownloadedRouteList().clear();
                    adapter.setTours(getSession().getDownloadedRouteList());
                    requestDownloadRefresh();
                    break;
                }
                default: {
                    totalCount = bundle.getInt("total_count");
                    noMoreUpdate = bundle.getBoolean("noMoreUpdate");

                    Timber.tag(TAG).d("%s total count %d and no more update %b", "[invalidate](Object param):", totalCount, noMoreUpdate);

                    adapter.setTours(getSession().getRouteList());
                    refreshAdapter();
                    break;
                }
            }
        }

        showShareDialog();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the first load once the host activity exists; onAttach has already created the
        // presenter and adapter by then.
        onRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the filter screen opened by openFilter. The sort value "rating"
        // selects one icon and turns the featured flag on; any other value selects the other icon
        // and turns it off.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            isFirst = false;
            sortOrder = data.getStringExtra("sort");
            if (sortOrder.equals("rating")) {
                sortIcon.setImageDrawable(getContext().getResources().getDrawable(2131231250));
                adapter.setFeaturedFlag(Boolean.TRUE);
            } else {
                sortIcon.setImageDrawable(getContext().getResources().getDrawable(2131231251));
                adapter.setFeaturedFlag(Boolean.FALSE);
            }
            // Passing true keeps the filters now in the session instead of resetting them to the
            // language defaults.
            updateFilterIndicators(true);
            onRefresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        Timber.tag(TAG).d("[onAttach]:");
        super.onAttach(context);
        // The host must be a MainActivity; the cast fails for any other activity.
        activity = (MainActivity) context;
        arguments = getArguments();
        // The arguments bundle must be non-null here, so the fragment should be built through
        // newInstance with a Bundle.
        loadFrom = arguments.getInt("loadFrom", 0);
        Timber.tag(TAG).d("RouteFragment loadFrom=" + loadFrom);
        presenter = new RouteListHandler2(this, this.getSession(), loadFrom);

        // The check keeps onAttach from registering the same subscriber twice, which EventBus
        // rejects with an exception.
        if (!ApiClient.eventBus.isRegistered(this))
            ApiClient.eventBus.register(this);
        userRegion = AppPrefs.getUserId();

        final List<Tour> tours;

        // For sources 0, 2, 3, 4 and 7, the session list is emptied before being handed to the
        // adapter, so tours from an earlier screen are not shown. The author screen reuses the
        // author's routes without clearing them. Unknown sources give the adapter a null list.
        switch (loadFrom) {
            case 0: // city list
                tours = getSession().getRouteList();
                tours.clear();
                break;

            case 2: // explore
                tours = getSession().getRouteList();
                tours.clear();
                break;

            case 4: // purchased
                isFromLibrary = true;
                tours = getSession().getRouteList();
                tours.clear();
                break;

            case 3: // downloaded
                isFromLibrary = true;
                tours = getSession().getDownloadedRouteList();
                tours.clear();
                break;

            case 1: // author screen
                // With no current author, onAttach returns here before the adapter is created.
                if (getSession() == null || getSession().getCurrentAuthor() == null)
                    return;
                tours = getSession().getCurrentAuthor().getRoutes();
                break;

            case 7: // search
                tours = getSession().getRouteList();
                tours.clear();
                break;

            default:
                tours = null;
                break;
        }

        adapter = new TourListAdapter(getContext(), tours, routeClickListener, loadFrom, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every menu item, so this list adds none of its own even where
        // setHasOptionsMenu(true) is called.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558568, container, false);
        this.container = view.findViewById(R.id.container);
        routeList = view.findViewById(R.id.route_list);

        languageFilterView = view.findViewById(R.id.language_filter);
        transportFilterView = view.findViewById(R.id.transport_filter);
        sortView = view.findViewById(R.id.sort_icon_container);
        sortIcon = view.findViewById(R.id.sort_icon);

        titleBar = view.findViewById(R.id.title_bar);
        filterCountText = view.findViewById(R.id.filter_count);
        filterButton = view.findViewById(R.id.filter_button);
        filterIcon = view.findViewById(R.id.filter_icon);

        // The language, transport, sort and filter controls all go through openFilter. The sort
        // icon and the filter button both pass "sort".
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

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter("sort");
            }
        });

        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        routeList.setLayoutManager(mLayoutManager);
        routeList.setAdapter(adapter);


        // Sets the screen chrome for each source. The city list and search show the main
        // navigation, a title formatted from the "title" argument, the loading state and the title
        // bar. Only the downloaded list gets the swipe-to-remove helper.
        switch (loadFrom) {
            case 0: // city list
                setMainNavVisible(true);
                setHasOptionsMenu(true);
                navigateTo(String.format(getString(2131952697), this.arguments.getString("title")));
                setMainLoading(true);
                this.titleBar.setVisibility(View.VISIBLE);
                break;

            case 2: // explore
                setMainNavVisible(false);
                setHasOptionsMenu(false);
                break;

            case 4: // purchased
                setMainNavVisible(false);
                setHasOptionsMenu(false);
                break;

            case 3: // downloaded: swipe left to remove a tour
                setMainNavVisible(false);
                setHasOptionsMenu(false);

                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
                itemTouchHelper.attachToRecyclerView(routeList);

                break;

            case 1: // author screen
                setMainNavVisible(true);
                setHasOptionsMenu(true);
                break;

            case 7: // search
                setMainNavVisible(true);
                setHasOptionsMenu(true);
                navigateTo(String.format(getString(2131952697), this.arguments.getString("title")));
                setMainLoading(true);
                this.titleBar.setVisibility(View.VISIBLE);
                break;

            default:
                setMainNavVisible(false);
                setHasOptionsMenu(false);
                break;
        }

        // Runs each time the view is created, so the session filters go back to the user-language
        // defaults whenever this screen is rebuilt.
        updateFilterIndicators(false);


        return view;

    }

    /**
     * Undoes the EventBus registration made in onAttach, empties the shared displayedUris
     * collection, and turns off the activity's spinner and network state.
     */
    @Override
    public void onDestroy() {
        ApiClient.eventBus.unregister(this);
        FadeInImageListener.displayedUris.clear();
        activity.setSpinnerVisible(false);
        activity.setNetworkState(false);
        super.onDestroy();
    }

    /**
     * Keeps the wish-list icon in step with bookmark changes posted on the event bus, matching
     * tours by route id.
     */
    @Subscribe
    public void onEvent(RouteBookmark event) {
        adapter.setTourWishListed(event.getRouteId(), event.isBookmark());
    }

    @Override
    public void onNegativeButtonClicked(int i) {
        // Code 10000: on the downloaded list, declining marks the download check as done so it is
        // recorded in the session.
        if (i == 10000) {
            if (loadFrom == 3) {
                getSession().setCheckedDownloadAlready(true);
            }
        } else if (i == 10018) { // share dialog
            JSONObject props = new JSONObject();
            try {
                props.put("Type", "Later");
            } catch (JSONException e) {
                Timber.tag(TAG).e(e, e.getMessage());
            }
            Amplitude.getInstance().logEvent("Share Now", props);
        } else if (i == 10028) { // remove route confirmation
            // The negative button of the removal dialog removes the stored row and then reloads
            // the downloaded list. A -1 position means no row is waiting, and nothing is removed.
            if (pendingRemovePosition > -1) {
                adapter.removeTour(pendingRemovePosition);
                requestDownloadRefresh();
            }
        }
    }

    @Override
    public void onNeutralButtonClicked(int i) {
        // Code 10018: opens the tour code list only while the fragment is still attached, turns
        // the share dialog off for later, and logs "Now".
        if (i == 10018) {
            if (isAdded()) {
                ((MainActivity) getActivity()).openTourCodeList();
            }
            AppPrefs.setShowShareDialog(false);
            JSONObject props = new JSONObject();
            try {
                props.put("Type", "Now");
            } catch (JSONException e) {
                Timber.tag(TAG).e(e, e.getMessage());
            }
            Amplitude.getInstance().logEvent("Share Now", props);
        } else if (i == 10001) { // GPS dialog: Settings is the neutral button
            SolleDorUtils.openLocationSettings(getContext());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.tag(TAG).d("onOptionsItemSelected");
        int id = item.getItemId();

        // The home button returns to search when the list came from search (7); otherwise it goes
        // to the city list.
        if (id == android.R.id.home) {
            if (loadFrom == 7)
                returnToSearch();
            else
                navigateToHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPositiveButtonClicked(int i) {

        Timber.tag(TAG).d("loadFrom = " + loadFrom);
        Timber.tag(TAG).d("requestCode = " + i);

        // Code 10000 on the downloaded list opens the download manager with downloadType 3 and
        // records that the check was done. The isAdded check keeps getActivity from being used
        // after detach.
        if (i == 10000) {
            if (loadFrom == 3 && isAdded()) {
                Bundle args = new Bundle();
                args.putInt("downloadType", 3);
                Intent downloadIntent = new Intent(getActivity(), DownloadManagerActivity.class);
                downloadIntent.putExtras(args);
                getActivity().startActivity(downloadIntent);
                getSession().setCheckedDownloadAlready(true);
            }
        } else if (i == 10018) { // share dialog
            AppPrefs.setShowShareDialog(false);
            JSONObject props = new JSONObject();
            try {
                props.put("Type", "Cancel");
            } catch (JSONException e) {
                Timber.tag(TAG).e(e, e.getMessage());
            }
            Amplitude.getInstance().logEvent("Share Now", props);
        } else if (i == 10028) { // remove route confirmation
            requestDownloadRefresh();
        }
    }

    /**
     * Handles three broadcast actions. For a download-state change, lists other than downloaded
     * just redraw their rows. The downloaded list reloads only when the state is 8; a missing
     * extra reads as 0 and does nothing. On sign-out, the downloaded and purchased lists request
     * fresh data.
     */
    public void onReceiveDownloadState(Intent intent) {
        Timber.tag(TAG).d("[onReceiveDownloadState]:");
        Timber.tag(TAG).d("intent.getAction() = " + intent.getAction());
        Timber.tag(TAG).d("loadFrom = " + loadFrom);
        if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE")) {
            if (loadFrom != 3) {
                refreshAdapter();
                return;
            }
            int downloadState = intent.getIntExtra("downloadState", 0);
            // 8 marks a completed download
            if (8 == downloadState) {
                requestDownloadRefresh();
            }
        } else if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_SHOW_SHARE_DIALOG")) {
            showShareDialog();
        } else if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_SIGNED_OUT")) {
            if (loadFrom == 3) {
                requestDownloadRefresh();
            } else if (loadFrom == 4) {
                presenter.deliver(119, null);
            }
        }
    }

    /**
     * Either height-change broadcast recomputes the list height from the current AppPrefs values.
     */
    @Subscribe
    public void onReceiveEventBus(Intent intent) {
        if (intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_RESIZING_HEIGHT") ||
                intent.getAction().equals("me.solledor.android.service.task.action.BROADCAST_RESIZING_ACCOUNT_INFO_HEIGHT")) {
            resizeRouteList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the height on each resume, since the overlay and account info heights can
        // change while the fragment is paused.
        resizeRouteList();
    }

    /**
     * Builds a load request for the current source. The city list, explore and search send the
     * same keys in the shared arguments bundle, with code 102. The author screen sends the bundle
     * unchanged. Purchased and downloaded empty their session list first, so old rows vanish
     * before new data arrives. Any other source loads nothing.
     */
    @Override
    public void onRefresh() {
        Timber.tag(TAG).d("[onReloadData]");

        switch (loadFrom) {
            case 0: // city list
            case 2: // explore

                if (arguments == null)
                    return;

                // "q" defaults to "All". Only a city name containing "Dubai" adds "language_code",
                // and its value is the user's language name.
                final String cityName = arguments.getString("q", "All");
                Timber.tag(TAG).d("[onReloadData] city name is " + cityName);

                if (cityName.contains("Dubai")) {
                    String languageName = AppPrefs.getUserLanguageName();
                    Timber.tag(TAG).d("[onReloadData] languageName is " + languageName);
                    arguments.putString("language_code", languageName);
                }
                arguments.putString("search_route", searchText);
                arguments.putString("languages", getSession().getLanguageFilterString());
                arguments.putString("transports", getSession().getTransportFilterString());
                // Location is sent as strings; this needs the session to hold a last known
                // location, since it is read without a null check.
                arguments.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
                arguments.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));

                presenter.deliver(102, arguments);
                break;

            case 1: // author screen
                presenter.deliver(102, arguments);
                break;

            case 4: // purchased

                // Emptying the shared list and rebinding clears the screen before the purchased
                // request with the filters and sort order is sent.
                getSession().getRouteList().clear();
                adapter.setTours(getSession().getRouteList());
                arguments.putString("languages", getSession().getLanguageFilterString());
                arguments.putString("transports", getSession().getTransportFilterString());
                arguments.putString("sort", sortOrder);

                presenter.deliver(119, arguments);
                break;

            case 3: // downloaded
                getSession().getDownloadedRouteList().clear();
                adapter.setTours(getSession().getDownloadedRouteList());
                requestDownloadRefresh();
                break;

            case 7: // search
                if (arguments == null)
                    return;

                final String citylistName = arguments.getString("q", "All");
                Timber.tag(TAG).d("[onReloadData] city name is " + citylistName);

                if (citylistName.contains("Dubai")) {
                    String languageName = AppPrefs.getUserLanguageName();
                    Timber.tag(TAG).d("[onReloadData] languageName is " + languageName);
                    arguments.putString("language_code", languageName);
                }
                arguments.putString("search_route", searchText);
                arguments.putString("languages", getSession().getLanguageFilterString());
                arguments.putString("transports", getSession().getTransportFilterString());
                arguments.putString("lat", String.valueOf(getSession().getLastKnownLocation().getLatitude()));
                arguments.putString("lng", String.valueOf(getSession().getLastKnownLocation().getLongitude()));

                presenter.deliver(102, arguments);
                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
    }

}
