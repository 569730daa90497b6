/*
 * Hosts the app's main screen: a bottom bar of five tabs and a sub tab bar, each of which swaps a
 * fragment into the content frame, plus a toolbar whose title, logo, spinner, search field and nav
 * icon other screens toggle through public setters. Fragments are only ever added, never replaced;
 * each is tagged with the selected tab id and pushed onto the back stack under its class name. A
 * tab click either pops back to a fragment carrying that tag or adds a new one, and the back
 * handler works out which tab to highlight from the top fragment's tag. onCreate wires the views,
 * opens the tab named by the launching intent, resumes an unfinished download, then acts on a deep
 * link or push notification. selectedTabId is the shared state that the open methods check so they
 * skip reopening the current tab.
 */
package me.solledor.android.activity;

import adapters.HomeFragment;

import app.filter.LibraryFragment;

import app.map.routes.RouteFragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.broadcast.ApiClient;

import app.fragment.share.SharePromotionFragment;

import app.guides.GuideListFragment;

import app.routes.RouteListFragment;

import app.settings.AccountFragment;

import app.util.Analytics;
import app.util.AppPrefs;
import app.util.BranchEvents;
import app.util.KeyboardVisibilityListener;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.yariksoffice.lingver.Lingver;

import fragments.AccountInfoFragment;
import fragments.BannerFragment;
import fragments.ConnectionFragment;
import fragments.ProfileInfoFragment;

import fragments2.MapmakerFragment;

import java.util.Locale;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.event.EmptyResponse;
import me.solledor.android.model.event.HeaderHeightEvent;
import me.solledor.android.service.BackgroundService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class MainActivity extends AppBaseActivity implements ISimpleDialogListener {

    private static final String TAG = "MainActivity";

    /**
     * Application-wide session taken from the app singleton when the activity is constructed;
     * openRouteDetail and the download resume in onCreate write the current route into it.
     */
    public SessionState session = SolleDorApp.getInstance().getAppState();

    protected ImageView navIcon;
    protected TextView titleView, subtitleView, badgeView;
    protected ImageView logoView;
    protected Spinner spinner;
    protected EditText searchField;
    protected FrameLayout contentFrame;

    protected int selectedTabId = -1; // currently selected tab
    protected int selectedSubTabId = -1; // currently selected sub tab
    /**
     * Raw "loadTo" extra of the launching intent, -1 when absent; selectTab maps it to a tab.
     */
    private int loadTarget = -1;

    public long lastClickTime = 0;


    /**
     * Last fragment passed to showFragment or addFragment, used by refreshFragments and by the
     * Explore tab's early return. It is set before the transaction commits, so it can differ from
     * what the fragment manager shows after a back press.
     */
    private BaseFragment currentFragment;

    /**
     * Runs from onCreate after the toolbar and content frame fields are bound; the layout listener
     * below reads contentFrame, so that field must already be set. Selects Explore with its left
     * sub tab and stores both ids, so a later openLibraryRoutes call sees the tab as already open
     * and returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        // main tab bar
        updateTabHighlight(R.id.tab_library_routes);
        setTabBarVisible(true);

        // subtab bar
        setExploreTabsState();
        updateSubTabHighlight(R.id.subtab_left);
        selectedTabId = R.id.tab_library_routes;
        selectedSubTabId = R.id.subtab_left;

        // selectedTabId already holds the Explore id here, so this first HomeFragment is tagged
        // with that id and popBackStackToTag can find it later.
        showFragment(new HomeFragment());
        CoordinatorLayout contentArea = findViewById(R.id.content_area);
        // Measures the overlay frame once, after the first layout pass. For example, a height of
        // 840 that differs from the stored value is saved and announced; a height of 0 saves
        // nothing.
        contentArea.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int h = contentFrame.getHeight();
                        if (h > 0 && h != AppPrefs.getOverlayViewHeight()) {
                            AppPrefs.setOverlayViewHeight(contentFrame.getHeight());
                            // Other components learn of the new height through this action on
                            // ApiClient's bus, not through the default EventBus that
                            // setHeaderHeight uses.
                            ApiClient.eventBus.post(new Intent("me.solledor.android.service.task.action.BROADCAST_RESIZING_HEIGHT"));
                        }
                        // Removed on its first call whatever the outcome, so a first measurement
                        // of 0 is never retried.
                        contentArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        setupUI(contentArea);

    }

    /**
     * Returns true after popping toward the fragment tagged with this tab id, and false when no
     * such fragment exists, in which case the caller adds a new one. The tag is the tab id as a
     * decimal string, matching what getFragmentTag assigned when the fragment was added. Fragment
     * positions are read from getFragments() using back stack counts, and each popBackStack call
     * is queued rather than run at once.
     */
    private boolean popBackStackToTag(int tabId) {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        Fragment f = mFragmentManager.findFragmentByTag(tabId + "");
        if (null != f) {
            int bsCount = mFragmentManager.getBackStackEntryCount();
            String tagName = f.getTag();
            // This branch covers the case where the fragment at the top position carries a
            // different tag from the one wanted.
            if (tagName == null || !tagName.equals(mFragmentManager.getFragments().get(bsCount - 1).getTag())) {
                // pop until top is at required Fragment.
                for (int i = bsCount - 1; i > 0; --i) {
                    Fragment bg = mFragmentManager.getFragments().get(i);
                    if (tagName == null || bg.getTag() == null || bg.getTag().equals(tagName)) {
                        break;
                    }
                    mFragmentManager.popBackStack();
                }
                return true;
            } else if (tagName != null && tagName.equals(mFragmentManager.getFragments().get(bsCount - 1).getTag())) {
                // pop the entries below the top that carry the same tag.
                for (int i = bsCount - 2; i >= 0; --i) {
                    Fragment bg = mFragmentManager.getFragments().get(i);
                    if (bg.getTag().equals(tagName)) {
                        mFragmentManager.popBackStack();
                    } else {
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Maps the launching intent's "loadTo" value to a tab: 0 opens Explore, 1 the library, 5 share
     * promotion and 7 the tour code list. -1 and any unknown value fall to the default branch.
     * Explore is already selected by initViews, so in that case openLibraryRoutes returns without
     * doing anything.
     */
    private void selectTab(int tabId) {
        switch (tabId) {
            case 0:
                openLibraryRoutes();
                break;
            case 1:
                openLibraryTab();
                break;
            case 5:
                openSharePromotion();
                break;
            case 7:
                openTourCodeList();
                break;
            default:
                openLibraryRoutes();
        }
    }

    /**
     * Reads the type, id and name extras from the launching intent only. An empty or missing type,
     * or a type not listed below, does nothing, and the id and name are passed through unchecked.
     */
    private void handleDeepLink() {
        String deepLinkType = getIntent().getStringExtra("KEY_DEEPLINK_TYPE");
        String deepLinkId = getIntent().getStringExtra("KEY_DEEPLINK_ID");
        String deepLinkName = getIntent().getStringExtra("KEY_DEEPLINK_NAME");
        if (!TextUtils.isEmpty(deepLinkType)) {
            switch (deepLinkType) {
                case "route":
                    openRouteDetail(deepLinkId, "DeepLink");
                    break;
                case "user":
                    openAuthorDetail(deepLinkId);
                    break;
                case "city":
                    openCityRoutes(deepLinkId, deepLinkName);
                    break;
                case "redeem":
                    openTourCodeList();
                    break;
            }
        }
    }

    /**
     * Handles a push notification; reads the launching intent when intent is null.
     *
     * @param intent the new intent, or null
     */
    private void handlePushNotification(Intent intent) {
        // Each of the three values comes from the new intent's "type", "route_id" and "name"
        // extras, or from the launching intent's KEY_PUSH_NOTIFICATION_* extras when the argument
        // is null, as it is from onCreate.
        String pushType, routeId, cityName;
        if (intent != null) {
            pushType = intent.getStringExtra("type");
        } else {
            pushType = getIntent().getStringExtra("KEY_PUSH_NOTIFICATION_TYPE");
        }
        if (intent != null) {
            routeId = intent.getStringExtra("route_id");
        } else {
            routeId = getIntent().getStringExtra("KEY_PUSH_NOTIFICATION_ROUTE_ID");
        }
        if (intent != null) {
            cityName = intent.getStringExtra("name");
        } else {
            cityName = getIntent().getStringExtra("KEY_PUSH_NOTIFICATION_NAME");
        }
        if (!TextUtils.isEmpty(pushType)) {
            // Every non-empty type is tracked as a click, but only the four types below open a
            // screen; for example, "Comment" with a route id opens that route's detail.
            Analytics.INSTANCE.trackPushNotificationClicked(pushType, cityName);
            switch (pushType) {
                case "Comment":
                case "Publisher":
                case "Destination":
                case "TourPurchase":
                    openRouteDetail(routeId, "Notification");
                    break;
            }
        }
    }

    /**
     * Registered in onCreate; after any back stack change that leaves at least one entry, it asks
     * the fragment now in the content frame to reset its UI, provided that fragment is a
     * BaseFragment.
     */
    private void onBackStackChanged() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (f instanceof BaseFragment) {
                ((BaseFragment) f).resetUi();
            }
        }
    }

    private void openAuthorDetail(String userId) {
        Intent intent = new Intent(this, AuthorDetailActivity.class);
        intent.putExtra("author_id", userId);
        startActivity(intent);
    }

    /**
     * Builds the route search arguments for one city. All of them are strings except loadFrom, for
     * example radius "25000", start "0" and limit "30", with the unit taken from prefs.
     */
    private void openCityRoutes(String cityId, String cityName) {
        Bundle bundle = new Bundle();
        bundle.putInt("loadFrom", 13);
        bundle.putString("radius", "25000");

        bundle.putString("unit", AppPrefs.getUnit());
        bundle.putString("city_id", cityId);
        bundle.putString("q", cityName);
        bundle.putString("start", "0");
        bundle.putString("limit", String.valueOf(30));
        RouteFragment newFragmentnew = RouteFragment.newInstance(bundle);
        // Adding the fragment is posted to the main thread's queue instead of being done directly,
        // so it runs after the current call, which from onCreate means after onCreate finishes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                addFragment(newFragmentnew);
            }
        });
    }

    /**
     * Does nothing while the activity is finishing; otherwise it shows the update prompt with
     * request code 10032, which onPositiveButtonClicked matches to open the store.
     */
    private void showConfirmDialog() {
        if (isFinishing()) {
            return;
        }
        SolleDorUtils.showSimpleDialogCancelable(this, null, null,
                getString(R.string.dialog_update_app),
                getString(R.string.ok),
                null,
                null,
                10032,
                false
        );
    }

    /**
     * Sets the JVM default locale and the application context's resource configuration, then hands
     * the same locale to Lingver. onCreate calls this before setContentView so the layout inflates
     * with the user's language.
     */
    public void setAppLocale(String language) {
        Locale locale = SolleDorUtils.toLocale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        config.setLocale(locale);
        getApplicationContext().getResources().updateConfiguration(config,
                getApplicationContext().getResources().getDisplayMetrics());

        Lingver
                .getInstance()
                .setLocale(this, locale);
    }

    /**
     * Looks up the toolbar title view lazily, so this works even when called before onCreate has
     * bound titleView.
     */
    public void setTitle2(String txt) {
        if (titleView == null) {
            titleView = findViewById(R.id.toolbar_title);
        }
        titleView.setText(txt);
    }


    /**
     * onStart and onStop each build this action anew; both calls produce the same view action, so
     * the start and end they report pair up.
     */
    public Action getIndexAction() {
        return Actions.newView("Main", "https://tours.example");
    }

    protected int getSelectedTabId() {
        return this.selectedTabId;
    }

    /**
     * Tag given to every fragment added by showFragment and addFragment; popBackStackToTag and the
     * back handler parse it back into a tab id.
     */
    protected String getFragmentTag() {
        return String.valueOf(this.selectedTabId);
    }

    protected int getSelectedSubTabId() {
        return this.selectedSubTabId;
    }

    /**
     * updateSubTabHighlight relies on this check, so the sub tab selection changes only while the
     * bar is shown.
     */
    protected boolean isSubTabBarVisible() {
        LinearLayout subTabBar = findViewById(R.id.subtab_bar);
        return subTabBar.getVisibility() == View.VISIBLE;
    }


    public void setSpinnerVisible(boolean visible) {
        if (visible) {
            this.spinner.setVisibility(View.VISIBLE);
        } else {
            this.spinner.setVisibility(View.GONE);
        }
    }

    /**
     * On a finger-down outside the bounds of the focused EditText, clears its focus and hides the
     * soft keyboard. The event is still dispatched normally either way, so the tap also reaches
     * whatever view lies under it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Creates a Tour holding only the id, makes it the session's current route, then starts the
     * detail screen; the intent itself carries only the source label, such as "DeepLink" or
     * "Notification". The work is posted so it runs after the calling lifecycle method returns.
     */
    public void openRouteDetail(final String routeId, final String source) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Tour tour = new Tour();
                tour.setId(routeId);
                session.setCurrentRoute(tour);
                Intent intent = new Intent(MainActivity.this, RouteDetailActivity.class);
                intent.putExtra("source", source);
                startActivity(intent);
            }
        });
    }

    /**
     * Adds the fragment over the existing ones rather than replacing them, tagged with the current
     * tab id and recorded on the back stack under its class name. A null fragment is ignored; a
     * fragment that is not a BaseFragment makes the cast throw ClassCastException.
     */
    public void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        currentFragment = (BaseFragment) fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.content_frame, fragment, getFragmentTag());
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }

    public void setHomeUpEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }


    /**
     * Sets up the four library sub tabs' icons and labels.
     */
    protected void setLibraryTabsState() {
        // The five arrays run in parallel: index i of each describes the same sub tab, so they
        // must stay the same length and order.
        int subtabIds[] = {
                R.id.subtab_left,
                R.id.subtab_mid,
                R.id.subtab_right,
                R.id.subtab_far_right
        };
        int iconIds[] = {
                R.id.subtab_left_icon,
                R.id.subtab_mid_icon,
                R.id.subtab_right_icon,
                R.id.subtab_far_right_icon
        };
        int iconSrc[] = {
                R.drawable.bookmark_button_unlock,
                R.drawable.ic_folder_24dp,
                R.drawable.button_publish,
                R.drawable.ic_tab_purchase
        };
        int textIds[] = {
                R.id.subtab_left_text,
                R.id.subtab_mid_text,
                R.id.subtab_right_text,
                R.id.subtab_far_right_text
        };
        int textSources[] = {
                R.string.tab_all,
                R.string.tab_bookmark,
                R.string.tab_published,
                R.string.tab_purchased
        };

        // Each sub tab gets its icon and label while its layout is set to GONE.
        for (int i = 0; i < subtabIds.length; i++) {
            RelativeLayout subtabLayout = findViewById(subtabIds[i]);
            ImageView icon = findViewById(iconIds[i]);
            TextView textView = findViewById(textIds[i]);
            subtabLayout.setVisibility(View.GONE);
            icon.setImageResource(iconSrc[i]);
            textView.setText(textSources[i]);
        }
    }

    /**
     * Fills in icons for three sub tabs and hides them, then also hides the fourth. Labels are
     * left as they were, so any text written earlier by setLibraryTabsState stays.
     */
    protected void setExploreTabsState() {
        int subtabIds[] = {
                R.id.subtab_left,
                R.id.subtab_mid,
                R.id.subtab_right
        };
        int iconIds[] = {
                R.id.subtab_left_icon,
                R.id.subtab_mid_icon,
                R.id.subtab_right_icon
        };
        int iconSrc[] = {
                R.drawable.ic_explore,
                R.drawable.ic_local_taxi,
                R.drawable.ic_audiotour
        };

        for (int i = 0; i < subtabIds.length; i++) {
            RelativeLayout subtabLayout = findViewById(subtabIds[i]);
            ImageView icon = findViewById(iconIds[i]);

            subtabLayout.setVisibility(View.GONE);
            icon.setImageResource(iconSrc[i]);
        }

        RelativeLayout subtabLayout = findViewById(R.id.subtab_far_right);
        subtabLayout.setVisibility(View.GONE);
    }

    public void setActionBarVisible(boolean visible) {
        if (visible) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }


    public void setContentVisible(boolean visible) {
        if (visible) {
            this.contentFrame.setVisibility(View.VISIBLE);
        } else {
            this.contentFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the tab as selectedTabId before repainting anything, so any fragment added after this
     * call is tagged with the new id.
     */
    protected void updateTabHighlight(int tab) {
        this.selectedTabId = tab;

        int tabIds[] = {
                R.id.tab_library_routes, R.id.tab_audiotours, R.id.tab_mapmaker,
                R.id.tab_audiotours_purchase, R.id.tab_settings
        };

        int tabIconIds[] = {
                R.id.tab_library_routes_icon,
                R.id.tab_audiotours_icon,
                R.id.tab_mapmaker_icon,
                R.id.tab_audiotours_purchase_icon,
                R.id.tab_settings_icon
        };

        // Paints the matching tab with the selected background and the other four with the normal
        // one; an id not in the list leaves all five in the normal colour.
        for (int id : tabIds) {
            if (tab != id) {
                LinearLayout llTab = findViewById(id);
                llTab.setBackgroundResource(R.color.main_tab_bar_bg);
            } else {
                LinearLayout llTab = findViewById(id);
                llTab.setBackgroundResource(R.color.main_tab_bar_selected_bg);
            }
        }

        // All icons are first reset to their inactive drawables, and the switch below then swaps
        // in the active drawable for the selected tab only.
        ImageView iconLibraryTabs = findViewById(tabIconIds[0]);
        iconLibraryTabs.setImageDrawable(getResources().getDrawable(R.drawable.ic_library_routes_inactive));
        ImageView iconTourCodes = findViewById(tabIconIds[1]);
        iconTourCodes.setImageDrawable(getResources().getDrawable(R.drawable.ic_audiotours_inactive));
        ImageView iconCreate = findViewById(tabIconIds[2]);
        iconCreate.setImageDrawable(getResources().getDrawable(R.drawable.ic_mapmaker_inactive));
        ImageView iconPurchase = findViewById(tabIconIds[3]);
        iconPurchase.setImageDrawable(getResources().getDrawable(R.drawable.ic_audiotours_purchase_inactive));
        ImageView iconSetting = findViewById(tabIconIds[4]);
        iconSetting.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_inactive));

        switch (tab) {
            case R.id.tab_library_routes:
                iconLibraryTabs.setImageDrawable(getResources().getDrawable(R.drawable.ic_library_routes_active));
                break;
            case R.id.tab_audiotours:
                iconTourCodes.setImageDrawable(getResources().getDrawable(R.drawable.ic_audiotours_active));
                break;
            case R.id.tab_mapmaker:
                iconCreate.setImageDrawable(getResources().getDrawable(R.drawable.ic_mapmaker_active));
                break;
            case R.id.tab_audiotours_purchase:
                iconPurchase.setImageDrawable(getResources().getDrawable(R.drawable.ic_audiotours_purchase_active));
                break;
            case R.id.tab_settings:
                iconSetting.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_active));
                break;
        }
    }

    public void setNetworkState(boolean connected) {

    }

    /**
     * When the sub tab bar is hidden this returns before storing the id, so selectedSubTabId keeps
     * its previous value.
     */
    protected void updateSubTabHighlight(int subTab) {
        if (!isSubTabBarVisible()) {
            return;
        }
        this.selectedSubTabId = subTab;

        int tabIds[] = {
                R.id.subtab_left,
                R.id.subtab_mid,
                R.id.subtab_right,
                R.id.subtab_far_right
        };

        for (int id : tabIds) {
            if (subTab != id) {
                RelativeLayout llTab = findViewById(id);
                llTab.setBackgroundResource(R.color.button1_tab_bg);
            } else {
                RelativeLayout llTab = findViewById(id);
                llTab.setBackgroundResource(R.color.button1_tab_selected_bg);
            }
        }
    }

    /**
     * Returns early when the library tab is already selected; otherwise it highlights the tab,
     * prepares the four library sub tabs and adds a fresh LibraryFragment.
     */
    public void openLibraryTab() {
        if (getSelectedTabId() == R.id.tab_audiotours) {
            return;
        }
        updateTabHighlight(R.id.tab_audiotours);
        setTabBarVisible(true);

        // subtab bar
        setLibraryTabsState();
        updateSubTabHighlight(R.id.subtab_left);

        showFragment(new LibraryFragment());
    }

    public void openLibraryRoutes() {
        if (getSelectedTabId() == R.id.tab_library_routes) {
            return;
        }
        updateTabHighlight(R.id.tab_library_routes);
        setTabBarVisible(true);

        // subtab bar
        setExploreTabsState();
        updateSubTabHighlight(R.id.subtab_left);

        showFragment(new HomeFragment());
    }

    /**
     * The Create tab leaves the sub tab bar hidden, so the sub tab highlight call here returns
     * without effect.
     */
    public void openCreateTab() {
        if (getSelectedTabId() == R.id.tab_mapmaker) {
            return;
        }

        updateTabHighlight(R.id.tab_mapmaker);
        setTabBarVisible(false);
        updateSubTabHighlight(R.id.subtab_left);

        showFragment(new MapmakerFragment());
    }

    /**
     * Unlike the other open methods, this has no check for an already-selected tab, so each call
     * adds another LibraryFragment to the back stack, with "loadTo" 6.
     */
    public void openTourCodes() {
        updateTabHighlight(R.id.tab_audiotours);
        setTabBarVisible(true);
        // subtab bar
        setLibraryTabsState();
        updateSubTabHighlight(R.id.subtab_left);

        Bundle bundle = new Bundle();
        bundle.putInt("loadTo", 6);
        showFragment(LibraryFragment.newInstance(bundle));
    }

    /**
     * Shares its early-return check with openSharePromotion: once the purchase tab is selected,
     * neither method adds anything, whichever "loadTo" value (7 or 5) is asked for.
     */
    public void openTourCodeList() {
        if (getSelectedTabId() == R.id.tab_audiotours_purchase) {
            return;
        }
        updateTabHighlight(R.id.tab_audiotours_purchase);
        setTabBarVisible(false);
        updateSubTabHighlight(R.id.subtab_left);

        Bundle bundle = new Bundle();
        bundle.putInt("loadTo", 7);
        showFragment(SharePromotionFragment.newInstance(bundle));
    }

    public void openSharePromotion() {
        if (getSelectedTabId() == R.id.tab_audiotours_purchase) {
            return;
        }
        updateTabHighlight(R.id.tab_audiotours_purchase);
        setTabBarVisible(false);
        updateSubTabHighlight(R.id.subtab_left);

        Bundle bundle = new Bundle();
        bundle.putInt("loadTo", 5);
        showFragment(SharePromotionFragment.newInstance(bundle));
    }

    /**
     * Both branches set the sub tab bar to GONE.
     */
    protected void setTabBarVisible(boolean visible) {
        if (visible) {
            LinearLayout subTabBar = findViewById(R.id.subtab_bar);
            subTabBar.setVisibility(View.GONE);
        } else {
            LinearLayout subTabBar = findViewById(R.id.subtab_bar);
            subTabBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows either the logo or the title, never both; titleView and logoView must already be bound
     * by onCreate.
     */
    public void setLogoVisible(boolean visible) {
        if (visible) {
            this.logoView.setVisibility(View.VISIBLE);
            this.titleView.setVisibility(View.GONE);
        } else {
            this.logoView.setVisibility(View.GONE);
            this.titleView.setVisibility(View.VISIBLE);
        }
    }

    /** Tells the screens that follow the header (HeaderHeightEvent) its new height. */
    public void setHeaderHeight(int height) {
        // Posted on the default EventBus, so only subscribers registered there receive it.
        EventBus.getDefault().post(new HeaderHeightEvent(height));
    }

    public void setSearchFieldVisible(boolean visible) {
        this.searchField.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setNavIconVisible(boolean visible) {
        if (visible) {
            this.navIcon.setVisibility(View.VISIBLE);
        } else {
            this.navIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only on the last fragment added through showFragment or addFragment; this is non-null
     * after onCreate, because initViews adds a HomeFragment.
     */
    @Override
    public void refreshFragments() {
        currentFragment.onRefresh();
        currentFragment.onReset();
    }

    /**
     * Passes the result to the fragment currently in the content frame, so a fragment that started
     * an activity through the activity context still gets its result. The cast requires that
     * fragment to be a BaseFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.tag(TAG).d("[onActivityResult] CALLED: requestCode %d | resultCode %d", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        Fragment f = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (null != f) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Main tab cases return early when that tab is already selected; Explore also requires the
     * current fragment to be a HomeFragment, so tapping it again from a deeper screen reloads.
     * Otherwise the tab is highlighted first, which changes the tag given to new fragments. After
     * that, the code either pops back to that tab's fragment or adds a new one.
     */
    public void onClick(View view) {
        String tabTitle = "";
        switch (view.getId()) {
            case R.id.tab_library_routes:
                if (getSelectedTabId() == view.getId() && currentFragment instanceof HomeFragment) {
                    return;
                } else {
                    updateTabHighlight(view.getId());
                    setTabBarVisible(true);
                    setExploreTabsState();
                    updateSubTabHighlight(R.id.subtab_left);
                    if (!popBackStackToTag(R.id.tab_library_routes)) {
                        showFragment(new HomeFragment());
                    }
                    tabTitle = "Explore";
                }
                break;
            case R.id.tab_audiotours:
                if (getSelectedTabId() == view.getId()) {
                    return;
                } else {
                    updateTabHighlight(view.getId());
                    setTabBarVisible(true);

                    // subtab bar
                    setLibraryTabsState();
                    updateSubTabHighlight(R.id.subtab_left);
                    if (!popBackStackToTag(R.id.tab_audiotours)) {
                        showFragment(new LibraryFragment());
                    }
                    tabTitle = "Library";
                }
                break;
            case R.id.tab_mapmaker:
                if (getSelectedTabId() == view.getId()) {
                    return;
                } else {
                    updateTabHighlight(view.getId());
                    setTabBarVisible(false);
                    updateSubTabHighlight(R.id.subtab_left);
                    if (!popBackStackToTag(R.id.tab_mapmaker)) {
                        showFragment(new MapmakerFragment());
                    }
                    tabTitle = "Create";
                }
                break;
            case R.id.tab_audiotours_purchase:
                if (getSelectedTabId() == view.getId()) {
                    return;
                } else {
                    updateTabHighlight(view.getId());
                    setTabBarVisible(false);
                    updateSubTabHighlight(R.id.subtab_left);
                    if (!popBackStackToTag(R.id.tab_audiotours_purchase)) {
                        showFragment(new SharePromotionFragment());
                    }
                    tabTitle = "Tour Codes";
                }
                break;
            case R.id.tab_settings:
                if (getSelectedTabId() == view.getId()) {
                    return;
                } else {
                    updateTabHighlight(view.getId());
                    setTabBarVisible(false);
                    updateSubTabHighlight(R.id.subtab_left);
                    if (!popBackStackToTag(R.id.tab_settings)) {
                        showFragment(new AccountFragment());
                    }
                    tabTitle = "Settings";
                }
                break;

            // The sub tab cases show a fragment only for the Explore or library tab, and never set
            // a title, so they send no analytics event.
            case R.id.subtab_left:
                if (getSelectedSubTabId() == view.getId()) {
                    return;
                } else {
                    updateSubTabHighlight(view.getId());
                    if (getSelectedTabId() == R.id.tab_library_routes) {
                        showFragment(new HomeFragment());
                    } else if (getSelectedTabId() == R.id.tab_audiotours) {
                        showFragment(new BannerFragment());
                    }
                }
                break;
            case R.id.subtab_mid:
                if (getSelectedSubTabId() == view.getId()) {
                    return;
                } else {
                    updateSubTabHighlight(view.getId());
                    if (getSelectedTabId() == R.id.tab_library_routes) {
                        showFragment(new RouteListFragment());
                    } else if (getSelectedTabId() == R.id.tab_audiotours) {
                        showFragment(new ConnectionFragment());
                    }
                }
                break;
            case R.id.subtab_right:
                if (getSelectedSubTabId() == view.getId()) {
                    return;
                } else {
                    updateSubTabHighlight(view.getId());
                    if (getSelectedTabId() == R.id.tab_library_routes) {
                        showFragment(new GuideListFragment());
                    } else if (getSelectedTabId() == R.id.tab_audiotours) {
                        showFragment(new AccountInfoFragment());
                    }
                }
                break;
            case R.id.subtab_far_right:
                if (getSelectedSubTabId() == view.getId()) {
                    return;
                } else {
                    updateSubTabHighlight(view.getId());
                    if (getSelectedTabId() == R.id.tab_audiotours) {
                        showFragment(new ProfileInfoFragment());
                    }
                }
                break;
        }
        // For example, switching to the library tab logs "Select Library"; an early return or a
        // sub tab click logs nothing.
        if (!TextUtils.isEmpty(tabTitle)) {
            Amplitude.getInstance().logEvent("Select " + tabTitle, null);
        }

    }

    /**
     * The window feature must be requested before super.onCreate and setContentView, and the
     * locale must be set before the layout is inflated. The views must also be bound before
     * initViews, whose layout listener uses contentFrame.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (session.isLoggedIn()) {
            BranchEvents.logLogin(this);
        }

        // Registration here is paired with unregister in onDestroy; without it the EmptyResponse
        // subscriber below would never run.
        EventBus.getDefault().register(this);
        TourRepository.addLocationColumnsIfMissing();
        setAppLocale(AppPrefs.getUserLanguageCode());
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get the ActionBar here to configure the way it behaves.
        getSupportActionBar().setTitle(null);
        toolbar.setBackgroundResource(R.color.main_toolbar_bg);

        this.titleView = findViewById(R.id.toolbar_title);
        this.navIcon = findViewById(R.id.nav_icon);
        navIcon.setVisibility(View.GONE);
        this.logoView = findViewById(R.id.toolbar_logo);
        this.subtitleView = findViewById(R.id.toolbar_subtitle);
        subtitleView.setVisibility(View.GONE);
        this.badgeView = findViewById(R.id.toolbar_badge);
        badgeView.setVisibility(View.GONE);
        this.spinner = findViewById(R.id.toolbar_spinner);
        spinner.setVisibility(View.GONE);
        this.searchField = findViewById(R.id.toolbar_search);
        this.contentFrame = findViewById(R.id.overlay_frame);

        initViews();

        // open the tab requested by the launching intent
        this.loadTarget = getIntent().getIntExtra("loadTo", -1);
        selectTab(loadTarget);

        // If prefs record an unfinished download, the route is loaded from local storage and put
        // into the session as both the current route and the download route. The download screen
        // is opened with the stored download type and "downloadFrom" 1. A missing route still
        // opens that screen, just without updating the session.
        boolean isRouteDownloadFinish = AppPrefs.isRouteDownloadFinished();
        Timber.tag(TAG).d("download finished is %s", isRouteDownloadFinish);
        String routeDownloading = AppPrefs.getRouteDownloading();
        Timber.tag(TAG).d("route downloading is %s", routeDownloading);
        if (!isRouteDownloadFinish) {
            Tour tour = TourRepository.getFullRoute(routeDownloading);
            if (tour != null) {
                session.setCurrentRoute(tour);
                session.setDownloadRoute(tour);
            }
            int downloadType = AppPrefs.getRouteDownloadingType();
            Bundle bundle = new Bundle();
            bundle.putInt("downloadType", downloadType);
            bundle.putInt("downloadFrom", 1);
            Intent intent = new Intent(this, DownloadManagerActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        // Hides the overlay frame while the soft keyboard is up and shows it again when the
        // keyboard closes.
        KeyboardVisibilityListener.register(this, new KeyboardVisibilityListener.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean boolVisible) {
                setContentVisible(!boolVisible);
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(
                this::onBackStackChanged);

        // Deep link and push handling both read extras from the launching intent, and each opens
        // its target on top of the tab already chosen by selectTab.
        handleDeepLink();
        handlePushNotification(null);


        // With more than one back stack entry, pops one and re-highlights the tab from the new top
        // fragment's tag. Otherwise it closes every activity in this task and exits the process,
        // so the first fragment is never popped.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                System.out.println("----getBackStackEntryCount--------" + getSupportFragmentManager().getBackStackEntryCount());
                Log.i("MainActivity", "backstack:" + getSupportFragmentManager().getBackStackEntryCount());
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStack();


                    // popBackStack only queues the pop, so reading the top fragment is posted to
                    // run after it has been applied.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                            if (null != f) {
                                String fragmentTag = f.getTag();
                                // An empty tag counts as Explore; the tags set here are decimal
                                // tab ids, while any other non-numeric tag would make parseInt
                                // throw NumberFormatException.
                                if (TextUtils.isEmpty(fragmentTag)) {
                                    fragmentTag = String.valueOf(R.id.tab_library_routes);
                                }
                                if (Integer.parseInt(fragmentTag) == R.id.tab_library_routes) {
                                    updateTabHighlight(R.id.tab_library_routes);
                                }
                                if (Integer.parseInt(fragmentTag) == R.id.tab_audiotours) {
                                    updateTabHighlight(R.id.tab_audiotours);
                                }
                                if (Integer.parseInt(fragmentTag) == R.id.tab_mapmaker) {
                                    updateTabHighlight(R.id.tab_mapmaker);
                                }
                                if (Integer.parseInt(fragmentTag) == R.id.tab_audiotours_purchase) {
                                    updateTabHighlight(R.id.tab_audiotours_purchase);
                                }
                                if (Integer.parseInt(fragmentTag) == R.id.tab_settings) {
                                    updateTabHighlight(R.id.tab_settings);
                                }
                            }
                        }
                    });

                    Log.i("MainActivity", "popping backstack");
                } else {
                    Log.i("MainActivity", "nothing on backstack, calling super");
                    finishAffinity();
                    System.exit(0);
                }
            }

        });
    }


    /**
     * Stops the background service whenever this activity is destroyed, including on configuration
     * changes; any exception from stopService is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Intent intent = new Intent(MainActivity.this, BackgroundService.class);
        try {
            stopService(intent);
        } catch (Exception e) {

        }

    }

    /**
     * Uses the default thread mode, so it runs on whichever thread posts the event; since it
     * touches views, the post must come from the main thread. Unlike openLibraryTab it has no
     * early-return check, so it always adds a LibraryFragment with "loadTo" 8 and asks for the
     * middle sub tab.
     */
    @Subscribe
    public void onEvent(EmptyResponse response) {
        updateTabHighlight(R.id.tab_audiotours);
        setTabBarVisible(true);

        // subtab bar
        setLibraryTabsState();
        updateSubTabHighlight(R.id.subtab_mid);

        Bundle bundle = new Bundle();
        bundle.putInt("loadTo", 8);
        showFragment(LibraryFragment.newInstance(bundle));
    }

    /**
     * Only push extras are read from the new intent; deep links are handled just once, in
     * onCreate, and getIntent still returns the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handlePushNotification(intent);
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    /**
     * Only 10032, the code used by showConfirmDialog, has an action; other codes are ignored.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == 10032) {
            SolleDorUtils.openAppInStore(this);
        }
    }

    /**
     * Asks again on every resume for as long as prefs report that an upgrade is needed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppPrefs.isNeedUpgradeApp()) {
            showConfirmDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseUserActions.getInstance(this).start(getIndexAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        FirebaseUserActions.getInstance(this).end(getIndexAction());
    }

    /**
     * Same transaction as showFragment: added, not replaced, tagged with the current tab id and
     * pushed under its class name. The count printed afterwards is read before the commit has run,
     * so it does not yet include this entry.
     */
    @Override
    public void addFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        currentFragment = (BaseFragment) fragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.content_frame, fragment, getFragmentTag());
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
        System.out.println("--addFragment--getBackStackEntryCount--------" + getSupportFragmentManager().getBackStackEntryCount());
    }


}
