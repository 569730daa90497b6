/*
 * Runs one tour download screen: it settles access to the route (owned, free, credits or Play
 * Billing), starts AppDownloadService and shows the progress reported through intents carrying a
 * downloadState extra. Server calls leave as Message2 objects through handleMessage, which turns
 * each into an AppService intent stamped with this instance's hashCode; replies return as Message2
 * codes 201, 301 or 302 and are matched on that owner. Route, download type and item list are
 * shared through the app's SessionState, while AppPrefs keeps the download state and route id for
 * onResume and later screens. The usual order is onCreate, prepareDownload, startDownloadFlow,
 * payment, receipt or credit reply, route detail request 104, then startDownload.
 */
package me.solledor.android.activity;

import app.adapter.TourDetailAdapter;
import app.adapter.TourGroupAdapter;
import app.adapter.TourListener;
import bus.LocalEventBus;
import app.handler.Message2;
import app.handler.MessageDispatcher;
import app.navigation.ActivityNavigator;
import app.util.Analytics;
import app.util.AnalyticsTracker;
import app.util.AppPrefs;
import app.util.BranchEvents;
import app.util.FileUtils2;
import app.util.TourRepository;
import app.util.SolleDorUtils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.solledor.android.SolleDorApp;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.DownloadGroup;
import me.solledor.android.model.DownloadItem;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.event.BillingUpdate;
import me.solledor.android.model.event.EmptyResponse;
import me.solledor.android.service.AppDownloadService;
import me.solledor.android.service.AppService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Dialog buttons come back through ISimpleDialogListener with the request code that was passed to
 * the SolleDorUtils dialog helpers. onPositiveButtonClicked is the only callback that acts on
 * those codes, so pressing positive on a dialog whose code has no case there changes nothing on
 * this screen.
 */
public class DownloadManagerActivity extends AppBaseActivity implements ISimpleDialogListener {
    /**
     * Request code shared by all three requestPermissions calls in this class, so every answer
     * lands in the single case of onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 16;
    private TextView routeTitleText;
    private TextView statusText;
    private View closeButton;
    private AppCompatTextView cancelButton;
    private AppCompatTextView actionText;
    private AppCompatImageView routeImage;
    private AppCompatImageView actionIcon;
    private View infoPanel;
    private View warningPanel;
    private AppCompatTextView skipMapButton;
    private RecyclerView downloadList;
    /**
     * Same list object as appState's item list: prepareDownload clears and refills it in place and
     * hands it back with setDownloadItemList, and setDownloadRouteTitle edits its element at index
     * 1, so the order prepareDownload builds must be kept.
     */
    private List<DownloadItem> downloadItems;
    /**
     * Title for the item at index 1. onCreate seeds it with a default string and
     * setDownloadRouteTitle swaps it by download type and by whether the route is free, owned or
     * for sale.
     */
    private String firstItemLabel;
    private String secondItemLabel;
    private String thirdItemLabel;
    private String fourthItemLabel;
    /**
     * Download mode read from the launch arguments: 1 filters the route to preview locations and
     * skips purchase, 2 runs the purchase or receipt path for the current route, and 3 hands a
     * list of routes to the service. Type 3 is never written to AppPrefs as the route downloading
     * type.
     */
    private int downloadType;
    /**
     * Text shown by showDownloadFailedAlert; the negative download states, the stuck watchdog, a
     * duplicate purchase and failed server replies each set it before that alert can appear.
     */
    private String errorMessage;
    /**
     * Partial wake lock taken in onCreate only after the arguments check passes, so it stays null
     * when onCreate bails out early; onDestroy checks for that before releasing.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Product key returned by getProductId2 for the checkout in progress; an empty value stops
     * startCheckout before billing is queried.
     */
    private String currentProductId;
    /**
     * Purchase JSON and signature sent with the receipt request (code 120); handlePurchaseSuccess
     * fills them from the Play purchase and the free path sets both to empty strings.
     */
    private String receiptData;
    private String receiptSignature;
    /**
     * Only picks the Type value of the Download analytics event in startDownload; it becomes true
     * once startDownloadFlow sends the route to a receipt, redemption or checkout.
     */
    private boolean isNewPurchase;
    /**
     * Starts as AppPrefs.isRouteDownloadFinished(). It decides what the route detail reply (201 to
     * request 104) does: true goes straight to startDownload, false goes back through
     * startDownloadFlow to choose the payment path. onCreate and closeDownloadManager set it to
     * true.
     */
    private boolean isDownloadPending;
    private TourGroupAdapter groupAdapter;
    private ViewPager2 carouselPager;
    private TabLayout tabLayout;
    private TourDetailAdapter carouselAdapter;
    SolleDorApp solleDorApp;
    /**
     * Shared session state from the application; holds the current and downloading route, the
     * download type, the item lists, the credits and the last known location this screen reads and
     * writes.
     */
    private SessionState appState;
    /**
     * Filled from the first Play product's one-time offer in loadProductDetails and sent with the
     * receipt; until then they stay "USD" and empty, which is what a free route's receipt carries
     * unless product details were loaded earlier.
     */
    private String currency = "USD";
    private String price = "";
    /**
     * Launch extras, or the copy saved under PARAMS_KEY when the activity is recreated;
     * onSaveInstanceState writes it back so recreation reads the same download type and flags.
     */
    private Bundle arguments = null;
    private int previewIndex = 0;
    /**
     * Where the screen was opened from: 1 means resume the route id stored in AppPrefs, 0 labels
     * the Download event source as the promotion screen, and -1 (absent) or anything else labels
     * it as the tour screen.
     */
    private int downloadFrom = -1;
    /**
     * Launch flags: usesSwfCredits sends a paid route to purchaseWithRedeemCode instead of Play
     * Billing, restrictCredits above zero chooses the restricted-credit request and is sent as its
     * id, and restrictCreditType "open" (any case) decides which credit pool is reduced after
     * success.
     */
    private boolean usesSwfCredits = false;
    private int restrictCredits = 0;
    private String restrictCreditType = "";
    /**
     * One-shot Timer started at the end of onCreate; onDestroy cancels it so the 8 second task
     * cannot fire after the screen is gone.
     */
    private Timer downloadTimer = null;
    private TimerTask downloadTimerTask = null;
    /**
     * Keeps the carousel loop in scheduleCarouselAdvance going; set false for good once the user
     * drags the pager, and in onDestroy.
     */
    private Boolean isAutoAdvance = Boolean.TRUE;
    /**
     * isStateUpdatesEnabled lets updateDownloadState re-arm the stuck watchdog; state 8 clears it
     * and state 13 sets it again. isStuckCheckEnabled makes the watchdog return without acting;
     * startCheckout clears it and handlePurchaseSuccess sets it back.
     */
    private boolean isStateUpdatesEnabled = true;
    private boolean isStuckCheckEnabled = true;
    /**
     * When true, closeDownloadManager opens MainActivity with loadTo 1 before finishing.
     */
    private boolean hasCoupon = false;
    private Handler stuckHandler = new Handler();
    /**
     * Counts every watchdog firing that passes the isStuckCheckEnabled check, online or not, and
     * is never reset here. With the network up, the first firing shows the stuck dialog and
     * restarts, the second shows a final dialog without restarting, and any later one restarts
     * silently.
     */
    private int stuckRetryCount = 0;
    /**
     * Initial backing list for groupAdapter; updateMBTilesDownloadProgress later hands the adapter
     * fresh groups through replaceGroups.
     */
    private List<DownloadGroup> downloadGroups = new ArrayList<>();
    private String productId = "";
    private Boolean isCarouselEnabled = Boolean.TRUE;
    /**
     * Product details from the latest successful query; launchBillingFlow2 buys only the first
     * entry.
     */
    List<ProductDetails> productDetailsList = new ArrayList<>();

    // Runs when the download made no progress for a minute
    final Runnable stuckCheckRunnable = new Runnable() {
        @Override
        public void run() {

            // While isStuckCheckEnabled is false the watchdog neither counts a stall nor restarts
            // anything.
            if (!isStuckCheckEnabled) return;
            Timber.tag("DownloadManagerActivity").d("restartDownloadRunnable");
            stuckRetryCount++;
            // Offline: ask the user to download later with dialog code 10005, whose positive
            // button clears the download route and closes the screen, and return without
            // restarting. If showing the dialog throws, the service is stopped and the code falls
            // through to startDownload.
            if (!SolleDorUtils.isNetworkAvailable(DownloadManagerActivity.this)) {
                try {
                    SolleDorUtils.showAlertDialog(DownloadManagerActivity.this, null, null, getString(2131952309),
                            getString(2131951751), null, null, 10005);
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("Detail", "Show message to download later");
                    } catch (JSONException e) {
                        Timber.tag("DownloadManagerActivity").e(e, e.getMessage());
                    }
                    Amplitude.getInstance().logEvent("Download Stuck", properties);
                    return;
                } catch (Exception e) {
                    stopService(new Intent(DownloadManagerActivity.this, AppDownloadService.class));
                }
            } else {
                // First stall while online: show the custom stuck dialog, log which content group
                // is still unfinished, then fall through to startDownload so the service is asked
                // again.
                if (stuckRetryCount == 1) {
                    errorMessage = getString(2131952284);

                    try {
                        showDownloadStuckDialog();

                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("Name", appState.getDownloadRoute().getTitle());
                            properties.put("Detail", "Download stuck first time");
                            // Starts at Map and each later loop overwrites it when its list holds
                            // an item below 100, so the last group in the order Audio, Music,
                            // Images, 3D Objects with unfinished work wins. Example: audio at 40
                            // and images at 70, with music and objects done, gives Images.
                            String lastStuckItem = "Map";
                            for (int i = 0; i < appState.getDownloadAudioItemList().size(); i++) {
                                DownloadItem item = appState.getDownloadAudioItemList().get(i);
                                if (item.getDownloadProgressValue() != 100) {
                                    lastStuckItem = "Audio";
                                    break;
                                }
                            }
                            for (int i = 0; i < appState.getDownloadMusicItemList().size(); i++) {
                                DownloadItem item = appState.getDownloadMusicItemList().get(i);
                                if (item.getDownloadProgressValue() != 100) {
                                    lastStuckItem = "Music";
                                    break;
                                }
                            }
                            for (int i = 0; i < appState.getDownloadImageItemList().size(); i++) {
                                DownloadItem item = appState.getDownloadImageItemList().get(i);
                                if (item.getDownloadProgressValue() != 100) {
                                    lastStuckItem = "Images";
                                    break;
                                }
                            }
                            for (int i = 0; i < appState.getDownloadObjectItemList().size(); i++) {
                                DownloadItem item = appState.getDownloadObjectItemList().get(i);
                                if (item.getDownloadProgressValue() != 100) {
                                    lastStuckItem = "3D Objects";
                                    break;
                                }
                            }
                            properties.put("Type", lastStuckItem);
                        } catch (JSONException e) {
                            Timber.tag("DownloadManagerActivity").e(e, e.getMessage());

                        }
                        Amplitude.getInstance().logEvent("Download Stuck", properties);
                    } catch (Exception e) {
                    }

                } else if (stuckRetryCount == 2) {
                    errorMessage = getString(2131952285);
                    try {
                        SolleDorUtils.showMessageDialog(DownloadManagerActivity.this, null, getString(2131952729),
                                errorMessage, getString(2131951751), null, null, 10031, false);

                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("Name", appState.getDownloadRoute().getTitle());
                            properties.put("Detail", "Download stuck second time");
                            String lastStuckItem = "Map";
                            for (int i = 0; i < appState.getDownloadAudioItemList().size(); i++) {
                                DownloadItem item = appState.getDownloadAudioItemList().get(i);
                                if (item.getDownloadProgressValue() != 100) {
                                    lastStuckItem = "Audio";
                                    break;
                                }
                            }
                            for (int i = 0; i < appState.getDownloadMusicItemList().size(); i++) {
                                DownloadItem item = appState.getDownloadMusicItemList().get(i);
                                if (item.getDownloadProgressValue() != 100) {
                                    lastStuckItem = "Music";
                                    break;
                                }
                            }
                            for (int i = 0; i < appState.getDownloadImageItemList().size(); i++) {
                                DownloadItem item = appState.getDownloadImageItemList().get(i);
                                if (item.getDownloadProgressValue() != 100) {
                                    lastStuckItem = "Images";
                                    break;
                                }
                            }
                            for (int i = 0; i < appState.getDownloadObjectItemList().size(); i++) {
                                DownloadItem item = appState.getDownloadObjectItemList().get(i);
                                if (item.getDownloadProgressValue() != 100) {
                                    lastStuckItem = "3D Objects";
                                    break;
                                }
                            }
                            properties.put("Type", lastStuckItem);
                        } catch (JSONException e) {
                            Timber.tag("DownloadManagerActivity").e(e, e.getMessage());

                        }
                        Amplitude.getInstance().logEvent("Download Stuck", properties);
                        return;
                    } catch (Exception e) {
                        stopService(new Intent(DownloadManagerActivity.this, AppDownloadService.class));

                    }
                }
            }
            // Reached on the first stall, on any stall from the third on, and whenever a dialog
            // call threw; startDownload asks AppDownloadService to download the route again.
            startDownload();
        }
    };

    Handler adapterHandler = new Handler();
    /**
     * Notifies the adapter and posts itself again one second later, so once refreshDownloadList
     * has run it the list redraws every second until stopAdapterRefresh removes the pending post.
     */
    Runnable adapterRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            notifyGroupAdapter();
            adapterHandler.postDelayed(adapterRefreshRunnable, 1000);
        }
    };

    Handler receiptHandler = new Handler();
    /**
     * Set on any server answer to the receipt request, success or failure, and never cleared, so
     * once true every later receipt resend stops at its first check.
     */
    private boolean hasReceiptError = false;
    // Resends the receipt every 5 seconds until the server answers
    final Runnable receiptTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (hasReceiptError) return;
                // The resend passes false, which skips the checkout tracking and the Start Send
                // Receipt event but still sets state 4 and posts request 120.
                sendReceiptToBackend(false);
                receiptHandler.postDelayed(receiptTimeoutRunnable, 5000);
            } catch (Exception ex) {

            }
        }
    };


    @Override
    public void onRouteChanged() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Marks the download screen as shown; onPause clears it.
        AppPrefs.setDownloadScreenStatus(true);
        // Registers on the default EventBus for Message2 replies and BillingUpdate events. This
        // happens before the early returns below, so a screen that finishes at once still
        // unregisters in onDestroy.
        EventBus.getDefault().register(this);

        if (savedInstanceState == null) {
            arguments = getIntent().getExtras();
        } else {
            arguments = savedInstanceState.getBundle("PARAMS_KEY");
        }

        // Without arguments there is no download type to act on, so the screen closes before any
        // view, wake lock or timer is set up.
        if (arguments == null) {
            closeDownloadManager();
            return;
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "DownloadActivityWakeLockTag");
        wakeLock.acquire();

        firstItemLabel = getString(2131951949);
        secondItemLabel = getString(2131951963);
        thirdItemLabel = getString(2131951966);
        fourthItemLabel = getString(2131951962);

        setContentView(2131558438);

        carouselPager = findViewById(2131363546);
        tabLayout = findViewById(2131363181);


        solleDorApp = (SolleDorApp) getApplicationContext();
        appState = solleDorApp.appState();


        // Every later step reads the current route, so without one the screen ends here; the wake
        // lock taken above is released in onDestroy.
        Tour route = appState.getCurrentRoute();
        if (route == null) {
            finish();
            return;
        }

        // Carousel page callbacks: city and author follow toggles go to the server through
        // handleMessage and are undone in the 301 branch if the request fails.
        carouselAdapter = new TourDetailAdapter(new TourListener() {
            @Override
            public void onTourClicked() {
                ActivityNavigator.openTourDetail(DownloadManagerActivity.this);
            }

            @Override
            public void onCityFollowChanged(@NonNull String cityId, boolean following) {
                toggleCityFollow(cityId, following);
            }

            @Override
            public void onActionClicked() {
                contactSupport();
            }

            @Override
            public void onAuthorFollowChanged(@NonNull String authorId, boolean following) {
                toggleAuthorFollow(authorId, following);
            }
        });
        carouselAdapter.setTourDetail(route);
        carouselPager.setAdapter(carouselAdapter);
        carouselPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // A manual drag stops auto-advance for the rest of the screen's life; the loop in
                // scheduleCarouselAdvance checks this flag before each step.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    isAutoAdvance = Boolean.FALSE;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

        });
        // configureTab sets nothing, so the tabs carry no text or icon and only mirror the pager
        // position.
        new TabLayoutMediator(tabLayout, carouselPager, (tab, position) -> {
            DownloadManagerActivity.configureTab(tab, position);
        }).attach();

        // Stores the route id for the resume branch below and for later screens;
        // closeDownloadManager clears it to an empty string.
        AppPrefs.setRouteDownloading(appState.getCurrentRoute().getId());
        Timber.tag("DownloadManagerActivity").d("[onCreate] getCurrentRoute = " + appState.getCurrentRoute().getId());


        downloadType = arguments.getInt("downloadType", 0);

        Timber.tag("DownloadManagerActivity").d("[onCreate] download type = " + downloadType);
        // Type 3 downloads a list of routes, so it is not saved as the single-route downloading
        // type.
        if (downloadType != 3) {
            AppPrefs.setRouteDownloadingType(downloadType);
        }

        usesSwfCredits = arguments.getBoolean("swfCreditUsage", false);
        hasCoupon = arguments.getBoolean("hasCoupon", false);
        restrictCredits = arguments.getInt("restrictCreditUsage", 0);
        restrictCreditType = arguments.getString("restrictCreditType", "");


        routeTitleText = findViewById(2131362194);
        statusText = findViewById(2131362195);
        downloadList = findViewById(2131362939);

        groupAdapter = new TourGroupAdapter(downloadGroups);
        // For routes with more than 200 locations the groups are not clickable; the same rule is
        // applied again whenever a new route object replaces the current one.
        if (appState.getCurrentRoute().getLocations().size() > 200) {
            groupAdapter.setGroupClickable(false);
            groupAdapter.setOnGroupClickListener(null);
        }
        downloadList.setAdapter(groupAdapter);

        closeButton = findViewById(2131362191);
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        actionIcon = findViewById(2131362531);
        actionText = findViewById(2131363410);
        cancelButton = findViewById(2131363285);

        routeImage = findViewById(2131362500);
        infoPanel = findViewById(2131362679);
        warningPanel = findViewById(2131362662);

        skipMapButton = findViewById(2131363402);
        // Resets the skip flag for each new screen; the skip button below sets it.
        appState.setSkipDownloadMap(false);

        warningPanel.setVisibility(View.GONE);

        skipMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the flag, then posts a download state intent with no downloadState extra on
                // LocalEventBus; if this screen receives it, the missing extra reads as 0, so only
                // the title, the saved state and the watchdog timing are refreshed.
                appState.setSkipDownloadMap(true);
                Intent intent = new Intent(
                        "me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE");
                LocalEventBus.INSTANCE.post(intent);

            }
        });


        // Type 1 swaps the action label and icon and hides the info panel; every other type shows
        // the panel.
        if (downloadType == 1) {
            actionText.setText(2131951946);
            actionIcon.setImageResource(2131231090);
            infoPanel.setVisibility(View.GONE);

        } else {
            infoPanel.setVisibility(View.VISIBLE);
        }

        Glide.with(this).load(appState.getCurrentRoute().getImageUrl()).into(routeImage);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Amplitude.getInstance().logEvent(" Download Cancelled");
                showCancelDownloadDialog();
            }
        });

        // Resets the saved state so onResume does not replay a state left behind by an earlier
        // download screen.
        AppPrefs.setDownloadState(0);
        downloadItems = appState.getDownloadItemList();


        // Below API 29 the download needs external storage write permission. Without it the
        // permission is requested and onCreate stops here: the resume branch, analytics, timer and
        // carousel below are not reached, and onRequestPermissionsResult continues with
        // prepareDownload alone.
        if (Build.VERSION.SDK_INT < 29) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest
                    .permission.WRITE_EXTERNAL_STORAGE);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                String[] PERMISSIONS = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS,
                        REQUEST_WRITE_EXTERNAL_STORAGE
                );
                return;
            }
        }

        downloadFrom = arguments.getInt("downloadFrom", -1);
        // A false value here together with downloadFrom 1 selects the resume branch below.
        isDownloadPending = AppPrefs.isRouteDownloadFinished();
        if (downloadFrom == 1 && !isDownloadPending) {
            String downloadRouteId = AppPrefs.getRouteDownloading();
            Timber.tag("DownloadManagerActivity").d("route downloading is %s", downloadRouteId);
            // No saved route id means nothing to resume, so the screen closes.
            if (downloadRouteId == null || downloadRouteId.isEmpty()) {
                closeDownloadManager();
                finish();
                return;
            }

            // Uses the locally stored full route when present. Otherwise it asks the server for
            // the route detail and returns; the 201 reply to request 104 then installs the route
            // and runs startDownloadFlow, because isDownloadPending is still false.
            // prepareDownload is not called on that path.
            Tour route1 = TourRepository.getFullRoute(downloadRouteId);
            if (route1 == null) {
                downloadRouteFromRouteId(downloadRouteId);
                return;
            } else {
                Timber.tag("DownloadManagerActivity").d("route downloading is %s", route1.getTitle());
                appState.setCurrentRoute(route1);
                appState.setDownloadRoute(route1);
                if (route1.getLocations().size() > 200) {
                    if (groupAdapter != null) {
                        groupAdapter.setGroupClickable(false);
                        groupAdapter.setOnGroupClickListener(null);
                    }
                }

            }


        } else {
            // Any other start sets isDownloadPending and the matching AppPrefs flag to true, so a
            // later route detail reply goes straight to startDownload.
            try {
                isDownloadPending = true;
                AppPrefs.setRouteDownloadFinished(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Builds the item list and starts the flow chosen by downloadType; the analytics, the 8
        // second in-app message timer and the 5 second carousel loop follow.
        prepareDownload();

        Tour tour = appState.getDownloadRoute();
        if (tour != null) {
            AnalyticsTracker.logViewItem(tour);
            AnalyticsTracker.logAddToCart(tour);
        }
        startDownloadTimer();
        scheduleCarouselAdvance();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {

                // Granted: create Android/data/<package>/download under external storage if
                // missing, then build the item list and start the flow as onCreate would have.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.tag("DownloadManagerActivity").i("permission REQUEST_WRITE_EXTERNAL_STORAGE was granted");
                    File mainDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
                    File externalDir = new File(mainDir, getPackageName());
                    if (!externalDir.exists()) {
                        externalDir.mkdirs();
                    }
                    File downloadRouteDir = new File(new File(mainDir, getPackageName()), "download");
                    if (!downloadRouteDir.exists()) {
                        downloadRouteDir.mkdirs();
                    }


                    prepareDownload();
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("Type", "Allowed");
                    } catch (JSONException e) {
                        Timber.tag("DownloadManagerActivity").e(e, e.getMessage());

                    }
                    Amplitude.getInstance().logEvent("Download Permission Request", properties);

                } else {
                    // shouldShowRequestPermissionRationale returns false after a denial with never
                    // ask again, so the screen only logs and waits; the download does not start.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(DownloadManagerActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("Type", "Denied & Never ask again");
                        } catch (JSONException e) {
                            Timber.tag("DownloadManagerActivity").e(e, e.getMessage());

                        }
                        Amplitude.getInstance().logEvent("Download Permission Request", properties);
                    } else {

                        Timber.tag("DownloadManagerActivity").i("permission REQUEST_WRITE_EXTERNAL_STORAGE was denied");
                        // Plain denial: ask again at once on API levels below 29, so the prompt
                        // keeps returning until the user grants it or picks never ask again.
                        if (Build.VERSION.SDK_INT < 29) {
                            int permissionCheck = ContextCompat.checkSelfPermission(DownloadManagerActivity.this, Manifest
                                    .permission.WRITE_EXTERNAL_STORAGE);
                            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                String[] PERMISSIONS = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(
                                        DownloadManagerActivity.this,
                                        PERMISSIONS,
                                        REQUEST_WRITE_EXTERNAL_STORAGE
                                );
                            }
                        }
                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("Type", "Denied");
                        } catch (JSONException e) {
                            Timber.tag("DownloadManagerActivity").e(e, e.getMessage());

                        }
                        Amplitude.getInstance().logEvent("Download Permission Request", properties);

                    }

                }
            }

        }

    }

    @Override
    public void onBackPressed() {
        showCancelDownloadDialog();
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        Timber.tag("DownloadManagerActivity").d("[onPositiveButtonClicked] with request code is " + requestCode);
        // Each case matches a request code given to a dialog. Codes 10005, 10009, 10029 and 10031
        // all clear the download route and type and close; 10009 also stops the download service
        // and logs a cancelled preview for type 1, and 10031 first posts EmptyResponse.
        switch (requestCode) {
            case 10000:
                Tour currentRoute = appState.getCurrentRoute();
                Tour downloadRoute = appState.getDownloadRoute();
                // Case 10000 returns early when the requested download is already running: for
                // type 3 only if both this screen and appState say type 3, otherwise when the
                // download route's title equals the current route's title. If just one of them is
                // type 3 the download restarts.
                if (downloadType == 3 || appState.getDownloadType() == 3) {
                    if (downloadType == 3 &&
                            appState.getDownloadType() == 3) {
                        return;
                    }
                } else {
                    if (downloadRoute != null && downloadRoute.getTitle().equals(currentRoute.getTitle())) {
                        return;
                    }
                }

                // Otherwise the running download is stopped, the download route cleared and the
                // new type saved before the chosen path starts.
                stopService(new Intent(this, AppDownloadService.class));
                appState.setDownloadRoute(null);
                appState.setDownloadType(downloadType);
                // Type 2 repeats startDownloadFlow's payment choice; type 1 starts at once; type 3
                // titles the screen from the last route in the list, while startDownloadFlow uses
                // the first.
                switch (downloadType) {
                    case 2:
                        setDownloadRouteTitle(currentRoute);
                        appState.setDownloadRoute(currentRoute);
                        if (currentRoute.isPurchased()) {
                            startDownload();
                        } else if (currentRoute.isFree()) {
                            receiptData = "";
                            receiptSignature = "";
                            sendReceiptToBackend(true);
                            startReceiptRetry();
                        } else {
                            if (usesSwfCredits) {
                                purchaseWithRedeemCode();
                            } else {
                                startCheckout();
                            }
                        }
                        break;
                    case 1:
                        setDownloadRouteTitle(currentRoute);
                        appState.setDownloadRoute(currentRoute);
                        startDownload();
                        break;
                    case 3:
                        List<Tour> routes = appState.getRoutesWillBeDownload();
                        setDownloadRouteTitle(routes.get(routes.size() - 1));
                        startRouteListService();
                        break;
                }
                break;
            case 10001:
                SolleDorUtils.openAppStore(this);
                closeDownloadManager();
                break;
            case 10005:
                appState.setDownloadRoute(null);
                appState.setDownloadType(0);
                closeDownloadManager();
                break;
            case 10009:
                if (downloadType == 1)
                    Amplitude.getInstance().logEvent("Preview Cancelled");
                stopService(new Intent(this, AppDownloadService.class));
                appState.setDownloadRoute(null);
                appState.setDownloadType(0);
                closeDownloadManager();
                break;
            // Retries after a permission dialog: below API 29 it asks for the permission again and
            // stops if still missing; otherwise it rebuilds the list and restarts the flow.
            case 10025:
                if (Build.VERSION.SDK_INT < 29) {
                    int permissionCheck = ContextCompat.checkSelfPermission(DownloadManagerActivity.this, Manifest
                            .permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        String[] PERMISSIONS = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
                        ActivityCompat.requestPermissions(
                                DownloadManagerActivity.this,
                                PERMISSIONS,
                                REQUEST_WRITE_EXTERNAL_STORAGE
                        );
                        return;
                    }
                }
                prepareDownload();
                break;
            case 10029:
                appState.setDownloadRoute(null);
                appState.setDownloadType(0);
                closeDownloadManager();
                break;
            case 10031:
                EventBus.getDefault().post(new EmptyResponse());
                appState.setDownloadRoute(null);
                appState.setDownloadType(0);
                closeDownloadManager();
                break;
        }

    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // Negative and neutral buttons are only logged, so declining the cancel dialog leaves the
        // download running.
        Timber.tag("DownloadManagerActivity").d("[onNegativeButtonClicked] with request code is " + requestCode);
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {
        Timber.tag("DownloadManagerActivity").d("[onNeutralButtonClicked] with request code is " + requestCode);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays the last saved state through updateDownloadState: the status text is repainted,
        // the watchdog re-armed while updates are enabled, and a saved error or finished state (-1
        // to -3 or 8) alerts or closes again.
        updateDownloadState(AppPrefs.getDownloadState());
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            AppPrefs.setDownloadScreenStatus(false);
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down what this screen scheduled: bus registration, watchdog, list refresh,
        // carousel loop (a step already posted sees the flag and stops), the one-shot timer and
        // the wake lock. The receipt resend is cancelled by closeDownloadManager and the failure
        // alert, not here.
        EventBus.getDefault().unregister(this);
        stuckHandler.removeCallbacks(stuckCheckRunnable);
        stopAdapterRefresh();
        isAutoAdvance = Boolean.FALSE;
        if (downloadTimer != null) {
            downloadTimer.cancel();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the launch arguments across recreation; onCreate and onRestoreInstanceState read
        // them back.
        outState.putBundle("PARAMS_KEY", arguments);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        arguments = savedInstanceState.getBundle("PARAMS_KEY");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Progress intents are received only between onStart and onStop; onResume restores the
        // last state from AppPrefs. The bus is the one onCreate registered on, so only a screen
        // that onStop unregistered registers again.
        if (!LocalEventBus.INSTANCE.isRegistered(this)) LocalEventBus.INSTANCE.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalEventBus.INSTANCE.unregister(this);
    }

    @Subscribe
    public void onReceiveDownloadState(Intent intent) {
        Timber.tag("DownloadManagerActivity").d("onReceiveDownloadState");
        String action = intent.getAction();

        if (action.equals("me.solledor.android.service.task.action.BROADCAST_DOWNLOAD_STATE")) {
            int downloadState = intent.getIntExtra("downloadState", 0);
            switch (downloadState) {
                // Error states only store the reason here; updateDownloadState below then shows
                // the alert or closes.
                case -3:
                case -2:
                case -1:
                    errorMessage = intent.getStringExtra("downloadErrorReason");
                    break;
                // State 13 re-enables watchdog re-arming and hides the warning; its own 60 second
                // post is removed and posted again by updateDownloadState below, so exactly one
                // pending check remains.
                case 13:
                    stuckHandler.postDelayed(stuckCheckRunnable, 60000);
                    isStateUpdatesEnabled = true;
                    warningPanel.setVisibility(View.GONE);
                    break;
                case 16:
                    warningPanel.setVisibility(View.VISIBLE);
                    break;
                // State 6 rebuilds the group list from appState and starts the one second refresh
                // loop.
                case 6:
                    updateMBTilesDownloadProgress(intent);
                    break;
                case 7:
                    updateAudioDownloadProgress(intent);
                    break;
                case 11:
                    updateImageDownloadProgress(intent);
                    break;
                case 12:
                    updateObjectDownloadProgress(intent);
                    break;
                case 14:
                    updateLostWarningDownloadProgress(intent);
                    break;
                case 10:
                    updateFarewellAudioDownloadProgress(intent);
                    break;
                case 15:
                    updateMusicDownloadProgress(intent);
                    break;
                default:
                    break;
            }

            // Refreshes the title from the download route on every intent, then passes the state
            // on so it is saved and the watchdog re-armed.
            if (appState.getDownloadRoute() != null) {
                routeTitleText.setText(appState.getDownloadRoute().getTitle());
            }
            updateDownloadState(downloadState);
        }
    }

    /**
     * Runs the refresh once now, after which the runnable keeps reposting itself each second until
     * stopAdapterRefresh removes its pending posts.
     */
    void refreshDownloadList() {
        adapterRefreshRunnable.run();
    }

    /**
     * Consumes any in-app purchases the account still holds, then looks up the product to buy;
     * both calls are asynchronous and not ordered against each other.
     */
    public void queryPurchasesAndProducts() {
        consumeExistingPurchases();
        loadProductDetails();
    }

    private void loadProductDetails() {
        // If the shared billing client is not ready the query is skipped silently, leaving the
        // screen on state 0 with the stuck check off.
        if (!SolleDorApp.getInstance().getBillingClient().isReady()) {
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(getProductId2())
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        SolleDorApp.getInstance().getBillingClient().queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    productDetailsList.clear();
                    productDetailsList.addAll(productDetails);
                    currency = productDetails.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    // Price is micros divided by a million as a float, so 1990000 micros becomes
                    // "1.99"; both values go into the receipt request later.
                    price = String.valueOf(productDetails.get(0).getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000f);


                    // Opens the purchase sheet as soon as details arrive; the outcome comes back
                    // as a BillingUpdate event to onPurchaseUpdatedEvent.
                    launchBillingFlow2();

                }
            }
        });

    }

    private void launchBillingFlow2() {
        // No product details means nothing to buy, which is handled like a billing error: the
        // route is cleared and the failed purchase dialog shown.
        if (productDetailsList.size() == 0) {
            handleBillingError();
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsList.get(0))
                        .build()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        SolleDorApp.getInstance().getBillingClient().launchBillingFlow(DownloadManagerActivity.this, billingFlowParams);
        Amplitude.getInstance().logEvent("Payment Started");

    }

    /**
     * Maps the Play result to an outcome: OK with purchases handles each purchase;
     * ITEM_ALREADY_OWNED shows the duplicate message and consumes what is owned; USER_CANCELED
     * closes the screen; any other code, including OK with a null list, reports a declined payment
     * and shows the failure dialog.
     */
    public void handlePurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchaseSuccess(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            handleDuplicateSku();
            consumeExistingPurchases();

        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            sendPaymentDeclined();
            handleBillingError();
        } else {
            handlePurchaseFailure();
        }
    }

    /**
     * Skipped when the screen is already finishing. Stops the watchdog and service, clears the
     * route and shows a message with code 10005, whose positive button closes the screen.
     */
    private void handleDuplicateSku() {
        if (isFinishing()) {
            return;
        }
        trackPaymentResult(false, "Duplicate SKU notification");
        stuckHandler.removeCallbacks(stuckCheckRunnable);

        stopService(new Intent(DownloadManagerActivity.this, AppDownloadService.class));
        appState.setDownloadRoute(null);
        appState.setDownloadType(0);
        errorMessage = getString(2131952314);
        SolleDorUtils.showMessageDialog(this, null,
                getString(2131952731), errorMessage,
                getString(2131951751), null, null, 10005, false);
    }

    /**
     * User cancelled the Play sheet: status becomes state 2, the service stops, the route and type
     * are cleared and the screen closes without a dialog.
     */
    private void handlePurchaseFailure() {
        Timber.tag("DownloadManagerActivity").e("result of purchase isFailure");
        trackPaymentCanceled("Google Play");
        updateDownloadState(2);
        stopService(new Intent(this, AppDownloadService.class));
        appState.setDownloadRoute(null);
        appState.setDownloadType(0);
        closeDownloadManager();

    }

    /**
     * Same teardown as a cancel, but logs a failed payment and leaves the screen open behind the
     * failed purchase dialog, whose OK button closes it.
     */
    private void handleBillingError() {
        Timber.tag("DownloadManagerActivity").e("result of purchase isFailure");
        trackPaymentResult(false, "Google Play");
        updateDownloadState(2);
        stopService(new Intent(this, AppDownloadService.class));
        appState.setDownloadRoute(null);
        appState.setDownloadType(0);
        showFailedPurchaseDialog();
    }

    /**
     * Runs once per purchase in an OK result. Order matters: the receipt and signature must be
     * stored before sendReceiptToBackend reads them, and routePaidId must be set so isRoutePaid
     * later skips a second checkout.
     */
    private void handlePurchaseSuccess(Purchase purchase) {
        receiptData = purchase.getOriginalJson();
        receiptSignature = purchase.getSignature();
        Timber.tag("DownloadManagerActivity").d("Original Json received for order %s", purchase.getOrderId());
        Timber.tag("DownloadManagerActivity").d("Signature: >>>>>>>>>>>>>>>>>>>>%s<<<<<<<<<<<<<<<<", purchase.getSignature());

        if (appState.getDownloadRoute() != null) {
            appState.setRoutePaidId(appState.getDownloadRoute().getId());
        }
        isStuckCheckEnabled = true;
        // Consuming the in-app product lets the same product id be bought again; the consume
        // result is ignored.
        if (purchase.getPurchaseToken() != null) {
            consumePurchase(purchase.getPurchaseToken());
        }
        // Posts the receipt once now and arms the resend loop; the 201 reply to request 120 then
        // fetches the route detail through downloadPurchasedRoute.
        sendReceiptToBackend(true);
        startReceiptRetry();
        reportPurchaseLocation();

        // The analytics after this point need the route; without it the method stops after the
        // receipt has already gone out.
        Tour sku = appState.getDownloadRoute();
        if (sku == null) {
            return;
        }
        BranchEvents.logPurchase(this, sku, purchase.getPurchaseToken(), purchase.getOrderId(), sku.getPriceTier().getProductId(), "1");

        TourRepository.recordPurchase(sku.getPriceTier().getProductId());
        trackPaymentResult(true, "Google Play");

        AnalyticsTracker.logPurchase(sku, purchase, productId);

        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("Name", sku.getTitle());
            eventProperties.put("City", sku.getCity().getName());
        } catch (JSONException ignored) {

        }
        String revenueReceiptData = receiptData;
        String revenueSignature = receiptSignature;

        double price0 = sku.getPriceTier().getPrice();
        try {
            // Rounds to at most four decimals and swaps a locale comma for a dot so parseDouble
            // accepts it: 2.5 formatted as "2,5" in a comma locale becomes 2.5, and 4.123456
            // becomes 4.1235. If parsing still fails the raw tier price is kept.
            DecimalFormat twoDForm = new DecimalFormat("##.####");
            String priceString = twoDForm.format(sku.getPriceTier().getPrice());
            priceString = priceString.replaceAll(",", ".");
            price0 = Double.parseDouble(priceString);
        } catch (NumberFormatException e) {
            Timber.tag("DownloadManagerActivity").e(e, e.getMessage());

        }
        Revenue revenue = new Revenue().setProductId(sku.getPriceTier().getProductId()).setPrice(price0).setQuantity(1);
        revenue.setReceipt(revenueReceiptData, revenueSignature);
        revenue.setEventProperties(eventProperties);
        Amplitude.getInstance().logRevenueV2(revenue);
    }

    /**
     * Sends the receipt request (code 120) for the download route with the product id, price,
     * currency, receipt JSON and signature held in fields. isPaid is true on the first send and
     * false on timed resends, which skip the checkout tracking and the Start Send Receipt event.
     */
    private void sendReceiptToBackend(Boolean isPaid) {
        Timber.tag("DownloadManagerActivity").i("[sendReceiptToBackend]:");
        Tour route = appState.getDownloadRoute();
        // With no download route the screen closes and shows a toast; closing also cancels any
        // pending resend.
        if (route == null) {
            closeDownloadManager();
            Toast.makeText(this, getString(2131952290), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isPaid) {
            Analytics.INSTANCE.trackCheckout(route, route.isFree() ? "FreePayment" : "Paid", route.isFree() ? null : currency);
        }
        // State 4 sets the status text and re-arms the watchdog on every send, resends included.
        updateDownloadState(4);
        Bundle data = new Bundle();
        data.putString("route_id", route.getId());
        data.putString("product_id", productId);
        data.putString("price", price);
        data.putString("currency", currency);
        data.putString("receipt_data", receiptData);
        data.putString("signature", receiptSignature);
        Message2 message = new Message2();
        message.code = 120;
        message.data = data;
        handleMessage(message);

        JSONObject properties = new JSONObject();
        try {
            properties.put("Name", route.getTitle());
            properties.put("City", route.getCity().getName());
            properties.put("Type", route.isFree() ? "FreePayment" : "Paid");
        } catch (JSONException e) {
            Timber.tag("DownloadManagerActivity").e(e, "[sendReceiptToBackend]:" + e.getMessage());

        }
        if (isPaid)
            Amplitude.getInstance().logEvent("Start Send Receipt", properties);
    }

    /**
     * Skipped while finishing. Uses code 10009: the positive button stops the service and closes,
     * the negative one only logs.
     */
    private void showCancelDownloadDialog() {
        if (isFinishing()) {
            return;
        }
        SolleDorUtils.showAlertDialog(DownloadManagerActivity.this, null, null, getString(2131952274),
                getString(2131951769), getString(2131951750), null, 10009);
    }

    /**
     * Custom dialog for the first stall, not cancelable, so one of its views must be used to leave
     * it. The close icon and first button only dismiss; the second button stops the service and
     * calls startDownload again, on top of the restart the watchdog already made; the support text
     * opens the support email.
     */
    private void showDownloadStuckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(2131558508, null);
        builder.setView(dialogView);

        AppCompatImageView closeButton = dialogView.findViewById(2131362484);
        View button1 = dialogView.findViewById(2131361987);
        AppCompatTextView button2 = dialogView.findViewById(2131361988);
        AppCompatTextView supportTextView = dialogView.findViewById(2131363311);


        supportTextView.setText(buildColoredMessage());


        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                stopService(new Intent(DownloadManagerActivity.this, AppDownloadService.class));
                startDownload();
            }
        });

        supportTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSupport();
            }
        });

    }

    /**
     * The first string plus a space stays plain; the second, lower-cased, gets the colour.
     * Example: a 9 character first string makes the span start at index 10 and run to the end.
     */
    private SpannableStringBuilder buildColoredMessage() {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String part1 = getString(2131952811) + " ";
        builder.append(part1);
        int start = builder.length();

        String part2 = getString(2131951862).toLowerCase();

        builder.append(part2);
        builder.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, 2131100542)),
                start,
                builder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return builder;
    }

    /**
     * Failure dialog after a billing error: shows the current route's share link, OK closes the
     * screen and the contact view opens support with that link.
     */
    private void showFailedPurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(2131558516, null);
        builder.setView(dialogView);

        AppCompatButton okButton = dialogView.findViewById(2131362829);
        View linkContact = dialogView.findViewById(2131363490);
        AppCompatTextView link = dialogView.findViewById(2131363377);
        String shareUrl = SolleDorUtils.getShareUrl(appState.getCurrentRoute());
        link.setText(shareUrl);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.show();


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                closeDownloadManager();

            }
        });

        linkContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SolleDorUtils.contactSupportWithLink(DownloadManagerActivity.this, shareUrl);

            }
        });

    }

    /**
     * Logs a Contact Support event and opens an email whose subject carries the app's version
     * string, the Android release and the stored user name.
     */
    private void contactSupport() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Screen", "Download");
        } catch (JSONException ignored) {

        }
        Amplitude.getInstance().logEvent("Contact Support", properties);
        SolleDorUtils.sendEmail(DownloadManagerActivity.this, "support@tours.example",
                "Audio Tours User Support (version: 13.1.2" +
                        ", Android: " + Build.VERSION.RELEASE + ", username: " + AppPrefs.getUserName() + ")",
                "");
    }

    /**
     * Common exit: cancels the receipt resend and list refresh, sets the finished flag, clears the
     * saved downloading route id, then finishes. The stuck watchdog is removed in onDestroy. Pref
     * writes are wrapped so a failure there cannot stop the finish.
     */
    private void closeDownloadManager() {
        try {
            cancelReceiptRetry();
            stopAdapterRefresh();
            isDownloadPending = true;
            AppPrefs.setRouteDownloadFinished(true);
            AppPrefs.setRouteDownloading("");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A coupon launch returns to MainActivity with CLEAR_TOP and loadTo 1 instead of the
        // previous screen.
        if (hasCoupon) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("loadTo", 1);
            startActivity(intent);
        }

        finish();
    }

    private void showDownloadFailedAlert() {

        // Reached from asynchronous replies and the watchdog, so it does nothing once the screen
        // is going away. Otherwise it stops every loop, the service and the route state before
        // showing errorMessage with code 10005.
        if (isDestroyed() || isFinishing())
            return;

        stuckHandler.removeCallbacks(stuckCheckRunnable);
        cancelReceiptRetry();
        stopAdapterRefresh();
        stopService(new Intent(this, AppDownloadService.class));
        appState.setDownloadRoute(null);
        appState.setDownloadType(0);
        SolleDorUtils.showMessageDialog(this, null, null, errorMessage, getString(2131951751), null, null, 10005, false);

    }

    /**
     * Logs Payment Completed or Payment Failed with route name and mode; success also records the
     * route id in purchase history. Nothing happens when no download route is set.
     */
    private void trackPaymentResult(boolean isSucceeded, String mode) {
        Tour sku = appState.getDownloadRoute();
        if (sku == null) {
            return;
        }

        JSONObject properties = new JSONObject();
        try {
            properties.put("Name", sku.getTitle());
            properties.put("Type", mode);
        } catch (JSONException e) {
            Timber.tag("DownloadManagerActivity").e(e, e.getMessage());

        }
        String eventName = isSucceeded ? "Payment Completed" : "Payment Failed";
        Amplitude.getInstance().logEvent(eventName, properties);
        if (isSucceeded) {
            TourRepository.recordPurchaseHistory(sku.getId());
        }
    }

    /**
     * Same as trackPaymentResult but for a cancelled payment, with no history record.
     */
    private void trackPaymentCanceled(String mode) {
        Tour sku = appState.getDownloadRoute();
        if (sku == null) {
            return;
        }
        JSONObject properties = new JSONObject();
        try {
            properties.put("Name", sku.getTitle());
            properties.put("Type", mode);
        } catch (JSONException e) {
            Timber.tag("DownloadManagerActivity").e(e, e.getMessage());

        }
        Amplitude.getInstance().logEvent("Payment Canceled", properties);
    }

    /**
     * Central state handler, fed by service intents, onResume and the purchase paths. While
     * updates are enabled each call pushes the stuck watchdog 60 seconds out, so it fires only
     * after a minute with no state at all. The state is saved to AppPrefs after the switch for
     * onResume to replay.
     */
    private void updateDownloadState(int state) {
        Timber.tag("DownloadManagerActivity").d("[updateDownloadState] with state is " + state);
        if (isStateUpdatesEnabled) {
            stuckHandler.removeCallbacks(stuckCheckRunnable);
            stuckHandler.postDelayed(stuckCheckRunnable, 60000);
        }
        switch (state) {
            case -3:
            case -2:
            case -1:
                // Errors show the failure alert when AppPrefs asks for it, otherwise close
                // quietly.
                if (AppPrefs.shouldShowDownloadError()) {
                    showDownloadFailedAlert();
                } else {
                    closeDownloadManager();
                }
                break;
            // State 2, also set by a failed or cancelled purchase, clears the download route and
            // type.
            case 2:
                statusText.setText(getString(2131951953));
                appState.setDownloadRoute(null);
                appState.setDownloadType(0);
                break;
            case 3:
                statusText.setText("");
                break;
            case 4:
                statusText.setText(getString(2131951959));
                break;
            case 5:
                statusText.setText(getString(2131951954));
                break;
            case 6:
                Timber.tag("DownloadManagerActivity")
                        .d("PARAM_DOWNLOAD_STATE_MAP_TILE_DOWNLOADING = " + appState.getCurrentRoute().getId());
                setDownloadRouteTitle(appState.getCurrentRoute());
                statusText.setText(getString(2131951955));
                Timber.tag("DownloadManagerActivity")
                        .d("PARAM_DOWNLOAD_STATE_MAP_TILE_DOWNLOADING end = " + appState.getCurrentRoute().getId());
                break;
            case 7:
                setDownloadRouteTitle(appState.getCurrentRoute());
                // Status text for state 7 depends on the screen's type: one string for type 1,
                // another for types 2 and 3, and no change for any other value.
                if (downloadType == 1) {
                    statusText.setText(getString(2131951956));
                } else if (downloadType == 2 || downloadType == 3) {
                    statusText.setText(getString(2131951958));
                }
                break;
            // State 8 stops the watchdog and the list refresh and blocks further re-arming; after
            // the state is saved the screen closes below.
            case 8:
                statusText.setText(getString(2131951957));
                Timber.tag("DownloadManagerActivity").d("[updateDownloadState] removeCallbacks");
                isStateUpdatesEnabled = false;
                stuckHandler.removeCallbacks(stuckCheckRunnable);
                stopAdapterRefresh();
                break;
            default:
                break;
        }
        try {
            AppPrefs.setDownloadState(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both branches close; when appState's type is 1 the caller first gets RESULT_OK (-1).
        if (state == 8) {
            if (appState.getDownloadType() == 1) {
                setResult(-1, null);
                closeDownloadManager();
            } else {
                closeDownloadManager();
            }
        }
    }

    /**
     * First resend 5 seconds after the initial send; the runnable reposts itself from then on.
     */
    private void startReceiptRetry() {
        try {
            receiptHandler.postDelayed(receiptTimeoutRunnable, 5000);
        } catch (Exception ex) {

        }
    }

    private void cancelReceiptRetry() {
        try {
            receiptHandler.removeCallbacks(receiptTimeoutRunnable);
        } catch (Exception ex) {

        }
    }

    /**
     * Rebuilds the shared five-item list in place: positions 0, 2 and 4 start at 100 and positions
     * 1 and 3 at 0, with third constructor arguments 0, 1, 2, 3 and 6. Index 1 is the item
     * setDownloadRouteTitle later retitles and sets to 100.
     */
    private void prepareDownload() {
        appState.setDownloadType(downloadType);
        downloadItems.clear();
        downloadItems.add(new DownloadItem(getString(2131951968), 100, 0));
        downloadItems.add(new DownloadItem(firstItemLabel, 0, 1));
        downloadItems.add(new DownloadItem(secondItemLabel, 100, 2));
        downloadItems.add(new DownloadItem(thirdItemLabel, 0, 3));
        downloadItems.add(new DownloadItem(getString(2131951961), 100, 6));

        appState.setDownloadItemList(downloadItems);
        startDownloadFlow();
    }

    /**
     * Chooses the path from downloadType. Type 2 needs a route with a price tier: owned starts the
     * download, free sends an empty receipt, otherwise credits or Play checkout. Types 1 and 3
     * start the service directly. A missing route, or a type outside 1 to 3, does nothing and the
     * screen waits.
     */
    private void startDownloadFlow() {
        switch (downloadType) {
            case 1:
                Tour route1 = appState.getCurrentRoute();
                if (route1 != null) {
                    setDownloadRouteTitle(route1);
                    appState.setDownloadRoute(route1);
                    // Preview index comes from the arguments, 0 when absent.
                    previewIndex = arguments.getInt("index_preview", 0);
                    startDownload();
                }
                break;
            case 2:
                Tour route2 = appState.getCurrentRoute();
                if (route2 != null && route2.getPriceTier() != null) {
                    setDownloadRouteTitle(route2);
                    appState.setDownloadRoute(route2);
                    if (route2.isPurchased()) {
                        isNewPurchase = false;
                        startDownload();
                    } else {
                        if (route2.isFree()) {
                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("Name", route2.getTitle());
                                properties.put("Type", "Free");
                            } catch (JSONException ignored) {

                            }
                            Amplitude.getInstance().logEvent("Checkout Started", properties);
                            receiptData = "";
                            receiptSignature = "";
                            sendReceiptToBackend(true);
                            startReceiptRetry();
                            // Set after the request goes out; the reply arrives later, so
                            // startDownload still sees true when it logs.
                            isNewPurchase = true;
                        } else {
                            if (usesSwfCredits) {
                                purchaseWithRedeemCode();
                                isNewPurchase = true;
                            } else {
                                startCheckout();
                                isNewPurchase = true;
                            }
                        }

                    }
                }
                break;
            case 3:
                List<Tour> routes = appState.getRoutesWillBeDownload();
                if (routes != null && routes.size() > 0) {
                    // Type 3 titles the screen from the first route and asks for the route list
                    // download, unless the service is already running.
                    Tour routeToDownload = routes.get(0);
                    setDownloadRouteTitle(routeToDownload);
                    appState.setDownloadRoute(routeToDownload);
                    startRouteListService();
                }
                break;
        }
    }

    /**
     * Picks the title of item 1 from downloadType and the route's price state, then marks that
     * item complete at 100. Type 2 without a price tier keeps the previous label. Errors such as a
     * list shorter than two items are caught and printed.
     */
    private void setDownloadRouteTitle(Tour route) {

        Timber.tag("DownloadManagerActivity").d("setDownloadRouteTitle = " + appState.getCurrentRoute().getId());
        try {
            switch (downloadType) {
                case 2:
                    if (route.getPriceTier() != null) {
                        if (route.isFree()) {
                            firstItemLabel = getString(2131951949);
                        } else if (route.isPurchased()) {
                            firstItemLabel = getString(2131951952);
                        } else {
                            firstItemLabel = getString(2131951951);
                        }
                    }
                    break;

                case 1:
                    firstItemLabel = getString(2131951950);
                    break;
                default:
                    break;
            }
            downloadItems.get(1).setTitle(firstItemLabel);
            downloadItems.get(1).setDownloadProgressValue(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Timber.tag("DownloadManagerActivity").d("setDownloadRouteTitle end= " + appState.getCurrentRoute().getId());
    }

    /**
     * Rebuilds the visible groups from appState's per-type lists: route and audio always appear,
     * music, images and 3D objects only when non-empty. A downloadedBytesSoFar of -1 or -2 returns
     * first without touching the list.
     */
    private void updateMBTilesDownloadProgress(Intent intent) {
        Timber.tag("DownloadManagerActivity").d("updateMBTilesDownloadProgress = " + appState.getCurrentRoute().getId());
        Timber.tag("DownloadManagerActivity").d("[updateMBTilesDownloadProgress]");
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int totalBytesToDownload = intent.getIntExtra("downloadTotalBytes", 0);
        if (downloadedBytesSoFar == -1 ||
                downloadedBytesSoFar == -2)
            return;

        downloadItems = appState.getDownloadItemList();

        List<DownloadGroup> groups = new ArrayList<>();
        groups.add(new DownloadGroup(getString(2131951968), appState.getDownloadRouteItemList(), 2131231325));
        groups.add(new DownloadGroup(getString(2131951961), appState.getDownloadAudioItemList(), 2131230998));
        if (!appState.getDownloadMusicItemList().isEmpty()) {
            groups.add(new DownloadGroup(getString(2131951967), appState.getDownloadMusicItemList(), 2131231089));
        }
        if (!appState.getDownloadImageItemList().isEmpty()) {
            groups.add(new DownloadGroup(getString(2131951964), appState.getDownloadImageItemList(), 2131231145));
        }
        if (!appState.getDownloadObjectItemList().isEmpty()) {
            groups.add(new DownloadGroup(getString(2131951969), appState.getDownloadObjectItemList(), 2131230973));
        }

        if (groupAdapter != null) {
            groupAdapter.replaceGroups(groups);
        }
        refreshDownloadList();
        Timber.tag("DownloadManagerActivity").d("updateMBTilesDownloadProgress end = " + appState.getCurrentRoute().getId());

    }

    /**
     * Consumes every in-app purchase Play still reports for the account, so an owned product does
     * not block a new purchase; the consume results are ignored.
     */
    private void consumeExistingPurchases() {
        QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        SolleDorApp.getInstance().getBillingClient().queryPurchasesAsync(purchasesParams, new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                if (!purchases.isEmpty()) {
                    for (int i = 0; i < purchases.size(); i++) {
                        Purchase purchase = purchases.get(i);
                        consumePurchase(purchase.getPurchaseToken());
                    }
                }
            }
        });

    }

    private void consumePurchase(String purchaseToken) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        SolleDorApp.getInstance().getBillingClient().consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
            }
        });
    }

    private void updateAudioDownloadProgress(Intent intent) {
        int currentFileIndex = intent.getIntExtra("downloadIndexAudioClip", 0);
        int numberOfFiles = intent.getIntExtra("downloadTotalAudioClip", 0);
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int totalBytesToDownload = intent.getIntExtra("downloadTotalBytes", 0);
    }

    private void updateImageDownloadProgress(Intent intent) {

        int currentFileIndex = intent.getIntExtra("downloadIndexAudioClip", 0);
        int numberOfFiles = intent.getIntExtra("downloadTotalAudioClip", 0);
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int totalBytesToDownload = intent.getIntExtra("downloadTotalBytes", 0);

        if (downloadedBytesSoFar == -1 ||
                downloadedBytesSoFar == -2)
            return;

        downloadItems = appState.getDownloadItemList();

    }

    private void updateObjectDownloadProgress(Intent intent) {

        int currentFileIndex = intent.getIntExtra("downloadIndexAudioClip", 0);
        int numberOfFiles = intent.getIntExtra("downloadTotalAudioClip", 0);
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int totalBytesToDownload = intent.getIntExtra("downloadTotalBytes", 0);

        if (downloadedBytesSoFar == -1 ||
                downloadedBytesSoFar == -2)
            return;

        downloadItems = appState.getDownloadItemList();
    }

    private void updateFarewellAudioDownloadProgress(Intent intent) {
        closeButton.getVisibility();
        Timber.tag("DownloadManagerActivity").d("[updateFarewellAudioDownloadProgress]");
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int totalBytesToDownload = intent.getIntExtra("downloadTotalBytes", 0);
        if (downloadedBytesSoFar == -1 ||
                downloadedBytesSoFar == -2)
            return;

        downloadItems = appState.getDownloadItemList();

    }

    private void updateLostWarningDownloadProgress(Intent intent) {
        Timber.tag("DownloadManagerActivity").d("[updateLostWarningDownloadProgress]");
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int totalBytesToDownload = intent.getIntExtra("downloadTotalBytes", 0);
        if (downloadedBytesSoFar == -1 ||
                downloadedBytesSoFar == -2)
            return;

        downloadItems = appState.getDownloadItemList();

    }

    private void updateMusicDownloadProgress(Intent intent) {

        int currentFileIndex = intent.getIntExtra("downloadIndexAudioClip", 0);
        int numberOfFiles = intent.getIntExtra("downloadTotalAudioClip", 0);
        int downloadedBytesSoFar = intent.getIntExtra("downloadedBytesSoFar", 0);
        int totalBytesToDownload = intent.getIntExtra("downloadTotalBytes", 0);
        if (downloadedBytesSoFar == -1 ||
                downloadedBytesSoFar == -2)
            return;

        downloadItems = appState.getDownloadItemList();
    }

    private void notifyGroupAdapter() {
        if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One-shot task after 8 seconds. java.util.Timer runs its tasks on its own background thread,
     * so onDownloadTimerTick runs off the UI thread.
     */
    private void startDownloadTimer() {
        downloadTimer = new Timer();
        downloadTimerTask = new TimerTask() {
            @Override
            public void run() {
                onDownloadTimerTick();
            }
        };
        downloadTimer.schedule(downloadTimerTask, 8000);
    }

    /**
     * Posts a step every 5 seconds; each step posts the next only while isAutoAdvance is still
     * true, so dragging or onDestroy ends the chain after at most one more empty run.
     */
    private void scheduleCarouselAdvance() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAutoAdvance) {
                    advanceCarousel();
                    scheduleCarouselAdvance();
                }
            }
        }, 5000);

    }

    /**
     * Steps through three pages and wraps: page 0 goes to 1, 1 to 2, and 2 or any higher index
     * back to 0.
     */
    private void advanceCarousel() {
        if (isCarouselEnabled) {
            int currentItem = carouselPager.getCurrentItem();
            if (currentItem < 2) {
                carouselPager.setCurrentItem(currentItem + 1, true);
            } else {
                carouselPager.setCurrentItem(0, true);
            }
        }
    }

    private void onDownloadTimerTick() {
        checkInAppMessage(true, "Download");
    }

    /**
     * Stores the refreshed login in both appState and AppPrefs; called for the 201 reply to the
     * token refresh request (152).
     */
    private void storeUserSession(LoginResult2 result) {
        String username = result.getEmail();
        String token = result.getAccessToken();
        String userId = result.getUserId();
        appState.setCurrentUsername(username);
        appState.setCurrentToken(token);
        appState.setCurrentUserId(userId);
        AppPrefs.setUserName(username);
        AppPrefs.setToken(token);
        AppPrefs.setUserId(userId);
        AppPrefs.setRefreshToken(result.getRefreshToken());
    }

    void stopAdapterRefresh() {
        adapterHandler.removeCallbacks(adapterRefreshRunnable);
    }

    /**
     * Follow sends request 118, also logs the publisher follow and checks for an in-app message;
     * unfollow sends 164. A 301 reply to either resets the carousel's follow state.
     */
    private void toggleAuthorFollow(String authorId, Boolean following) {
        Bundle data = new Bundle();
        if (following) {
            data.putString("author_id", authorId);
            Message2 message = new Message2();
            message.code = 118;
            message.data = data;
            handleMessage(message);
            Analytics.INSTANCE.trackPublisherFollow("Tour Detail Screen", appState.getCurrentRoute().getAuthor().getFullName());
            checkInAppMessage(true, "Download");
        } else {
            data.putString("author_id", authorId);
            Message2 message = new Message2();
            message.code = 164;
            message.data = data;
            handleMessage(message);
        }
    }

    /**
     * Follow sends 162 and unfollow 163; a failed reply flips the carousel's city state back.
     */
    private void toggleCityFollow(String cityId, Boolean following) {
        Bundle data = new Bundle();
        if (following) {
            data.putString("city_id", cityId);
            Message2 message = new Message2();
            message.code = 162;
            message.data = data;
            handleMessage(message);
        } else {
            data.putString("city_id", cityId);
            Message2 message = new Message2();
            message.code = 163;
            message.data = data;
            handleMessage(message);
        }
    }

    /**
     * Replies carry the requestOwner that createServiceIntent stamped; only replies to requests
     * from this instance are acted on, the rest are logged.
     */
    private boolean isOwnMessage(Message2 message) {
        if (message.requestOwner == hashCode()) {
            return true;
        }
        Timber.tag("DownloadManagerActivity")
                .d("checkOwner false (%d:%d)", Integer.valueOf(message.requestOwner), Integer.valueOf(hashCode()));
        return false;
    }

    /**
     * Starts or restarts the download of appState's download route. It checks free space first,
     * filters to preview locations for type 1, then starts AppDownloadService; for other types it
     * also changes the action button, logs the Download event and reports the download location.
     */
    private void startDownload() {

        Tour route = appState.getDownloadRoute();
        if (route == null) {
            Toast.makeText(this, getString(2131952290), Toast.LENGTH_SHORT).show();
            return;
        }

        // Keeps only digits and dots. "125 MB" becomes 125 and "125.4 MB" becomes "125.4", which
        // is rounded up to 126 before the check.
        String cropSizeStr = route.getTotalDownloadSize().replaceAll("[^\\d.]", "");
        try {
            int size = (int) Math.ceil(Double.parseDouble(cropSizeStr));
            // Needs strictly more free megabytes than the rounded size: 126 MB against 126 MB free
            // shows the dialog (code 10029, which closes the screen). An unparsable size skips the
            // check and the download starts.
            if (size >= FileUtils2.getFreeSpaceMb()) {
                if (isFinishing()) {
                    return;
                }
                SolleDorUtils.showMessageDialog(DownloadManagerActivity.this, null, null, String.format(getString(2131951914), size), getString(2131951751), null, null, 10029, false);
                return;
            }
        } catch (Exception exception) {

        }


        if (downloadType == 1) {
            Amplitude.getInstance().logEvent("Filter Preview Audio Clips", null);
            SolleDorUtils.filterPreviewLocations(route, route.getLocations());
            Timber.tag("DownloadManagerActivity").d("===== filtered preview location size : " + route.getLocations().size());
        }

        try {
            // From API 26 a service started while the app may be in the background has to run in
            // the foreground, hence startForegroundService there; exceptions are printed and the
            // code below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, new Intent(DownloadManagerActivity.this, AppDownloadService.class).setAction("me.solledor.android.service.task.action.REQUEST_TO_DOWNLOAD_ROUTE"));
            } else {
                this.startService(new Intent(this, AppDownloadService.class).setAction("me.solledor.android.service.task.action.REQUEST_TO_DOWNLOAD_ROUTE"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject properties = new JSONObject();
        // Preview downloads stop here: no button change, Download event or location report.
        if (downloadType == 1) {
            return;
        }
        actionText.setText(2131951683);
        actionIcon.setImageResource(2131231036);
        try {
            properties.put("Name", route.getTitle());

            if (isNewPurchase) {
                properties.put("Type", "New Purchase");
            } else {
                properties.put("Type", "Already Purchased ");
            }

            // Source is Promotion Screen only for downloadFrom 0; the default -1 and 1 both count
            // as Tour Screen.
            if (downloadFrom == 0) {
                properties.put("Source", "Promotion Screen");
            } else {
                properties.put("Source", "Tour Screen");
            }

        } catch (JSONException ex) {

        }
        Amplitude.getInstance().logEvent("Download", properties);

        reportDownloadLocation();
    }

    /**
     * Starts the route list download only if AppDownloadService is not already running, with a
     * plain startService rather than a foreground start.
     */
    private void startRouteListService() {
        if (!isServiceRunning(AppDownloadService.class)) {

            this.startService(new Intent(this, AppDownloadService.class).setAction("me.solledor.android.service.task.action.REQUEST_TO_DOWNLOAD_ROUTE_LIST"));
        }
    }

    /**
     * Requests the full route detail (code 104) for the download route, sending its listing fields
     * and the user's language, or All when none is set. Used after a receipt or credit success,
     * and by startCheckout for a route already paid in this session; the 201 reply installs the
     * route and starts the download.
     */
    private void downloadPurchasedRoute() {
        Timber.tag("DownloadManagerActivity").i("[downloadPurchasedRoute]:");
        Tour route = appState.getDownloadRoute();
        if (route == null) {
            Toast.makeText(this, getString(2131952290), Toast.LENGTH_SHORT).show();
            return;
        }
        updateDownloadState(5);
        Bundle data = new Bundle();
        data.putString("id", String.valueOf(route.getId()));
        data.putString("image_url", String.valueOf(route.getImageUrl()));
        data.putString("title", String.valueOf(route.getTitle()));
        data.putString("price", String.valueOf(route.getPriceTier().getPrice()));
        data.putString("total_download_size", String.valueOf(route.getTotalDownloadSize()));
        data.putString("distance", String.valueOf(route.getDistance()));
        data.putString("city", String.valueOf(route.getCity().getName()));
        data.putString("duration", String.valueOf(route.getDuration()));
        data.putString("created_at", String.valueOf(route.getCreatedDateStr()));
        data.putString("rating_average", String.valueOf(route.getRatingAverage()));
        data.putString("total_number_of_ratings", String.valueOf(route.getTotalNumberOfRatings()));
        String languageCode = AppPrefs.getUserLanguageCode();
        data.putString("language_code", languageCode.isEmpty() ? "All" : languageCode);

        Message2 message = new Message2();
        message.code = 104;
        message.data = data;
        handleMessage(message);

        JSONObject properties = new JSONObject();
        try {
            properties.put("Id", route.getId());
            properties.put("Method", "downloadPurchasedRoute");
        } catch (JSONException ignored) {

        }
        Amplitude.getInstance().logEvent("Get Route Detail", properties);
    }

    /**
     * Same request 104 with only a route id, used when resuming a saved download that has no local
     * route.
     */
    private void downloadRouteFromRouteId(String routeId) {
        Timber.tag("DownloadManagerActivity").i("[downloadRouteFromRouteId]:");
        if (routeId == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("id", routeId);
        String languageCode = AppPrefs.getUserLanguageCode();
        data.putString("language_code", languageCode.isEmpty() ? "All" : languageCode);

        Message2 message = new Message2();
        message.code = 104;
        message.data = data;
        handleMessage(message);

        JSONObject properties = new JSONObject();
        try {
            properties.put("Id", routeId);
            properties.put("Method", "downloadRouteFromRouteId");
        } catch (JSONException ignored) {

        }
        Amplitude.getInstance().logEvent("Get Route Detail", properties);
    }

    /**
     * Posts the download position (code 128) only when a download route with at least one location
     * exists; a failed reply is ignored in the 301 branch.
     */
    private void reportDownloadLocation() {
        Tour route = appState.getDownloadRoute();
        if (route != null && appState.getDownloadRoute().getLocations().size() > 0) {
            Bundle data = new Bundle();
            data.putString("route_id", String.valueOf(route.getId()));
            data.putString("download_lat", String.valueOf(appState.getLastKnownLocation().getLatitude()));
            data.putString("download_lng", String.valueOf(appState.getLastKnownLocation().getLongitude()));
            if (route.getLocations() != null && !route.getLocations().isEmpty())
                data.putString("distance", String.valueOf(computeDistanceToRoute()));
            Message2 message = new Message2();
            message.code = 128;
            message.data = data;
            handleMessage(message);
        }
    }

    // Distance to the first stop minus its trigger radius, never below zero
    private int computeDistanceToRoute() {
        TourLocation location1 = appState.getDownloadRoute().getLocations().get(0);
        Location location2 = new Location("firstLocation");
        location2.setLatitude(location1.getLatitude());
        location2.setLongitude(location1.getLongitude());
        // The float distance is truncated before the radius is subtracted: 350.7 m with a 50 m
        // radius gives 350 - 50 = 300, and 30.2 m with the same radius gives -20, clamped to 0.
        int result = (int) (location2.distanceTo(appState.getLastKnownLocation())) - location1.getGpsTriggerRadius();
        if (result < 0)
            result = 0;
        return result;
    }

    /**
     * Posts the purchase position (code 129); the distance is added only when the route has
     * locations, and a failed reply is ignored.
     */
    private void reportPurchaseLocation() {
        Tour route = appState.getDownloadRoute();
        if (route == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("route_id", String.valueOf(route.getId()));
        data.putString("purchase_lat", String.valueOf(appState.getLastKnownLocation().getLatitude()));
        data.putString("purchase_lng", String.valueOf(appState.getLastKnownLocation().getLongitude()));
        if (route.getLocations() != null && !route.getLocations().isEmpty())
            data.putString("distance", String.valueOf(computeDistanceToRoute()));

        Message2 message = new Message2();
        message.code = 129;
        message.data = data;
        handleMessage(message);
    }

    /**
     * Tells AppService that the Play payment was declined for the current route, not the download
     * route, with request id 136 and its own action.
     */
    private void sendPaymentDeclined() {

        Tour route = ((SolleDorApp) this.getApplicationContext()).appState().getCurrentRoute();
        Intent intent = createServiceIntent(136);
        intent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PAYMENT_STATE_DECLINE");
        intent.putExtra("route_id", route.getId());
        startService(intent);
    }

    /**
     * Request 152, sent when a reply says the token expired; the 201 reply is stored by
     * storeUserSession.
     */
    private void sendRequestToRefreshToken() {
        Timber.tag("DownloadManagerActivity").i("[sendRequestToRefreshToken]:");
        Message2 message = new Message2();
        message.code = 152;
        handleMessage(message);
    }

    /**
     * Paid checkout: logs, saves state 0 (which re-arms the watchdog) and then either starts Play
     * Billing or, if this session already paid for the route, goes straight to the route detail
     * request.
     */
    private void startCheckout() {

        JSONObject properties = new JSONObject();
        try {
            properties.put("Name", appState.getCurrentRoute().getTitle());
            properties.put("Type", "Paid");
        } catch (JSONException ignored) {

        }
        Amplitude.getInstance().logEvent("Checkout Started", properties);

        Tour route = appState.getDownloadRoute();
        if (route != null) {
            AnalyticsTracker.logBeginCheckout(route);
            BranchEvents.logInitiatePurchase(this, route);
        }

        updateDownloadState(0);
        if (!isRoutePaid()) {
            AnalyticsTracker.logAddPaymentInfo(route);
            BranchEvents.logAddPaymentInfo(this);
            // The watchdog is switched off so time spent in the purchase sheet is not counted as a
            // stall; handlePurchaseSuccess turns it back on.
            isStuckCheckEnabled = false;
            currentProductId = getProductId2();

            // An empty product key stops here, leaving the screen open with the watchdog off.
            if (currentProductId == null || currentProductId.isEmpty()) {
                return;
            }

            queryPurchasesAndProducts();
        } else {
            downloadPurchasedRoute();
        }
    }

    /**
     * Redeems a credit instead of paying: request 134 with the restricted credit id when
     * restrictCredits is positive, otherwise request 123. Either 201 reply reduces the matching
     * credit count and requests the route detail.
     */
    private void purchaseWithRedeemCode() {
        Timber.tag("DownloadManagerActivity").i("[purchaseWithRedeemCode]:");
        Tour route = appState.getDownloadRoute();
        if (route == null) {
            closeDownloadManager();
            Toast.makeText(this, getString(2131952290), Toast.LENGTH_SHORT).show();
            return;
        }
        if (restrictCredits > 0) {
            Bundle data = new Bundle();
            data.putString("route_id", route.getId());
            data.putString("restrict_credit_id", String.valueOf(restrictCredits));
            Message2 message = new Message2();
            message.code = 134;
            message.data = data;
            handleMessage(message);

        } else {
            Bundle data = new Bundle();
            data.putString("route_id", route.getId());

            Message2 message = new Message2();
            message.code = 123;
            message.data = data;
            handleMessage(message);
        }
    }

    /**
     * True only when the download route id matches appState's paid route id, ignoring case; a
     * missing or empty id on either side counts as unpaid.
     */
    private boolean isRoutePaid() {
        Tour route = appState.getDownloadRoute();
        if (route == null) return false;
        String purchaseableRouteId = route.getId();
        if (purchaseableRouteId == null || purchaseableRouteId.isEmpty()) return false;
        String paidRouteId = appState.getRoutePaidId();
        if (paidRouteId == null || paidRouteId.isEmpty()) return false;
        return purchaseableRouteId.equalsIgnoreCase(paidRouteId);
    }

    /**
     * Returns the purchase key for the route's price tier product, or an empty string with no
     * route or tier. It also writes that key to productId, which the receipt request and purchase
     * analytics read later.
     */
    private String getProductId2() {

        Tour route = appState.getDownloadRoute();
        if (route == null) return "";
        if (route.getPriceTier() == null) return "";
        productId = TourRepository.getPurchaseKey(route.getPriceTier().getProductId());
        return productId;
    }

    /**
     * Compares class names against the running service list from ActivityManager.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static void configureTab(TabLayout.Tab tab, int position) {
    }

    /**
     * Every server request carries this instance's hashCode as owner and the request code, so the
     * reply can be matched by isOwnMessage and by requestMessage.
     */
    private Intent createServiceIntent(int requestId) {
        Intent intent = new Intent(this, AppService.class);

        intent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
        intent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", requestId);

        return intent;
    }

    /**
     * Serves both sides of the server protocol: this class calls it directly with request codes,
     * and the default EventBus delivers Message2 replies here. Request codes become AppService
     * intents with the message bundle added as extras; codes 301, 302 and 201 are replies.
     */
    @Subscribe
    public void handleMessage(Message2 message) {
        Timber.tag("DownloadManagerActivity").d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        Intent serviceIntent = createServiceIntent(message.code);
        switch (message.code) {
            // Route detail, receipt, credit and location requests use a foreground start from API
            // 26; follow and unfollow requests use a plain startService.
            case 104:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_DETAIL");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(serviceIntent);
                    } else {
                        this.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Timber.tag("DownloadManagerActivity").e(e);
                }
                break;
            case 118:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_AUTHOR");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                startService(serviceIntent);
                break;
            case 120:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SEND_RECEIPT");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(serviceIntent);
                    } else {
                        this.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Timber.tag("DownloadManagerActivity").e(e);
                }
                break;
            case 123:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SWF_CREDIT_USAGE");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(serviceIntent);
                    } else {
                        this.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Timber.tag("DownloadManagerActivity").e(e);
                }
                break;
            case 134:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_RESTRICT_CREDIT_CODE");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(serviceIntent);
                    } else {
                        this.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Timber.tag("DownloadManagerActivity").e(e);
                }
                break;
            case 128:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_LOCATION_DOWNLOADED");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(serviceIntent);
                    } else {
                        this.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Timber.tag("DownloadManagerActivity").e(e);
                }
                break;
            case 129:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_LOCATION_PURCHASED");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(serviceIntent);
                    } else {
                        this.startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Timber.tag("DownloadManagerActivity").e(e);
                }
                break;
            case 162:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_CITY");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                startService(serviceIntent);
                break;
            case 163:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_CITY");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                startService(serviceIntent);
                break;
            case 164:
                serviceIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_AUTHOR");
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
                serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                serviceIntent.putExtras((Bundle) message.data);
                startService(serviceIntent);
                break;

            // Request failed
            case 301:
                // Failure reply. Follow requests reset the carousel to the state before the toggle
                // and stop. A receipt failure is logged, ends the resend loop and continues to the
                // generic error below. A route detail failure shows an alert with code 10009.
                // Location posts are ignored. Anything else shows the server's message through
                // showDownloadFailedAlert.
                if (isOwnMessage(message)) {
                    if (message.requestMessage == 162) {
                        carouselAdapter.setCityFollowing(false);
                        return;
                    }
                    if (message.requestMessage == 163) {
                        carouselAdapter.setCityFollowing(true);
                        return;
                    }
                    if (message.requestMessage == 118) {
                        carouselAdapter.setAuthorFollowing(false);
                        return;
                    }
                    if (message.requestMessage == 164) {
                        carouselAdapter.setAuthorFollowing(true);
                        return;
                    }
                    if (message.requestMessage == 120) {
                        BaseResponse response = (BaseResponse) message.data;
                        Timber.tag("DownloadManagerActivity").d("%s result returned from server %s", "[handleMessage]:", response);
                        JSONObject properties = new JSONObject();
                        try {
                            Tour routeSent = appState.getDownloadRoute();
                            properties.put("Name", routeSent.getTitle());
                            properties.put("City", routeSent.getCity().getName());
                            properties.put("Type", routeSent.isFree() ? "FreePayment" : "Paid");
                        } catch (JSONException e) {
                            Timber.tag("DownloadManagerActivity").e(e, "[handleMessage]:" + e.getMessage());

                        }
                        Amplitude.getInstance().logEvent("Send Receipt Failed", properties);
                        hasReceiptError = true;
                    }
                    if (message.requestMessage == 104) {
                        JSONObject properties2 = new JSONObject();
                        try {
                            String routeError = ((ErrorResponse) message.data).getErrorMessage();
                            Tour routeSent = appState.getDownloadRoute();
                            properties2.put("Id", routeSent.getId());
                            properties2.put("Name", routeSent.getTitle());
                            properties2.put("Error", routeError);
                        } catch (Exception e) {
                            Timber.tag("DownloadManagerActivity").e(e, "[handleMessage]:" + e.getMessage());

                        }
                        Amplitude.getInstance().logEvent("Send Get Detail Failed", properties2);

                        SolleDorUtils.showAlertDialog(DownloadManagerActivity.this, null, null, getString(2131952329),
                                getString(2131951751), null, null, 10009);
                        return;
                    }
                    if (message.requestMessage == 128 || message.requestMessage == 129) {
                        return;
                    }
                    // Reached by a receipt failure and by any other request without its own branch
                    // above.
                    errorMessage = ((ErrorResponse) message.data).getErrorMessage();
                    Timber.tag("DownloadManagerActivity").e(errorMessage);
                    showDownloadFailedAlert();
                }
                break;

            // Token expired
            case 302:
                // Token expired: asks for a refreshed token through request 152.
                if (isOwnMessage(message)) {
                    sendRequestToRefreshToken();
                }
                break;

            // Request succeeded
            case 201:
                if (isOwnMessage(message)) {
                    switch (message.requestMessage) {
                        case 152:
                            LoginResult2 loginResult = (LoginResult2) message.data;
                            Timber.tag("DownloadManagerActivity").d("refresh token received");

                            storeUserSession(loginResult);
                            break;

                        case 104:
                            Amplitude.getInstance().logEvent("Get Route Detail Successful", null);

                            // The route object from the server becomes the current, monitored and
                            // download route, marked for the new download method, and the 200
                            // location rule is applied to it.
                            Tour route = (Tour) message.data;
                            if (route != null) {
                                System.out.println("---DownloadManager-----------ROUTE_DETAIL---------isPurchased-----" + route.isPurchased());
                                route.setNewDownloadMethod(true);
                                appState.setCurrentRoute(route);
                                appState.setMonitoredRoute(route);
                                appState.setDownloadRoute(route);

                                if (route.getLocations().size() > 200) {
                                    if (groupAdapter != null) {
                                        groupAdapter.setGroupClickable(false);
                                        groupAdapter.setOnGroupClickListener(null);
                                    }
                                }
                                // isDownloadPending is false only on the resume branch of
                                // onCreate, so the payment choice still has to run; otherwise
                                // access is already settled and the download starts.
                                if (!isDownloadPending) {
                                    startDownloadFlow();
                                } else {
                                    startDownload();
                                }

                            }
                            break;
                        case 134:
                            Tour sku2 = appState.getDownloadRoute();
                            // Restricted credit used: the open pool is reduced when
                            // restrictCreditType is "open", otherwise the pool of the route's
                            // city.
                            if (restrictCreditType.equalsIgnoreCase("open")) {
                                appState.minusOpenRestrictCredit();
                            } else {
                                appState.minusRestrictCreditByCity(sku2.getCity().getCityId());

                            }
                            Analytics.INSTANCE.trackCheckout(sku2, "CouponRedemptionCreditReseller", null);
                            trackPaymentResult(true, "Redeemed");
                            downloadPurchasedRoute();
                            break;
                        case 120:
                            BaseResponse response = (BaseResponse) message.data;
                            Timber.tag("DownloadManagerActivity").d("%s result returned from server %s", "[handleMessage]:", response);
                            JSONObject properties3 = new JSONObject();
                            try {
                                Tour routeSent = appState.getDownloadRoute();
                                properties3.put("Name", routeSent.getTitle());
                                properties3.put("City", routeSent.getCity().getName());
                                properties3.put("Type", routeSent.isFree() ? "FreePayment" : "Paid");
                            } catch (JSONException e) {
                                Timber.tag("DownloadManagerActivity").e(e, "[handleMessage]:" + e.getMessage());

                            }
                            Amplitude.getInstance().logEvent("Send Receipt Successfully", properties3);
                            // Success also sets hasReceiptError, which is what stops the 5 second
                            // resend loop.
                            hasReceiptError = true;
                            downloadPurchasedRoute();
                            break;

                        case 123:
                            // A redeemed SWF credit lowers the stored count by one before the
                            // route detail is requested.
                            appState.setSwfCredits(appState.getSwfCredits() - 1);
                            Tour sku = appState.getDownloadRoute();
                            Analytics.INSTANCE.trackCheckout(sku, "SwfRedemption", null);
                            trackPaymentResult(true, "Redeemed");
                            downloadPurchasedRoute();
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Play purchase results reach this screen as BillingUpdate events on the default EventBus.
     */
    @Subscribe
    public void onPurchaseUpdatedEvent(BillingUpdate event) {
        handlePurchasesUpdated(event.getBillingResult(), event.getPurchases());
    }

}
