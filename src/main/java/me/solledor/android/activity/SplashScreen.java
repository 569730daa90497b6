/*
 * Runs the app's launch screen: it starts background services, gathers startup data, and then
 * opens the sign-up or main screen with any deep link or notification data attached. Requests are
 * built as Message2 objects and passed to handleMessage, which turns each request code into an
 * AppService intent tagged with this instance's hashCode. Replies reach the same method, which is
 * subscribed on ApiClient.eventBus, as code 201 (success), 301 (failure) or 302 (token refresh
 * needed), with the request code in requestMessage. Finished startup steps are tallied in
 * doneCount under countLock, from network replies, location callbacks and shortcuts taken when the
 * device is offline, logged out or has GPS off. scheduleNavigation polls that tally,
 * languagesLoaded and canNavigate every 500 ms until it may move on or runs out of retries.
 */
package me.solledor.android.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplitude.api.Amplitude;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.FirebaseMessaging;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.broadcast.ApiClient;
import app.handler.Message2;
import app.handler.MessageDispatcher;
import app.media.LanguagesLoader;
import app.media.LanguagesSaver;
import app.util.Analytics;
import app.util.AnalyticsTracker;
import app.util.AppPrefs;
import app.util.LocationCriteria;
import app.util.MapboxCacheMigrator;
import app.util.SolleDorUtils;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.BaseResponse;
import me.solledor.android.model.Language2;
import me.solledor.android.model.LanguageList;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.UserProfile;
import me.solledor.android.service.AppOverlayMusicBackgoundPlayerSerive;
import me.solledor.android.service.AppOverlayMusicPlayerService;
import me.solledor.android.service.AppService;
import me.solledor.android.service.BackgroundService;
import me.solledor.android.service.ForegroundLocationManager;
import me.solledor.android.service.RegistrationIntentService;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Full screen splashViewController that will show up when app is starting.
 */

public class SplashScreen extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ISimpleDialogListener {

    // The string tag of this activity.
    private static final String TAG = "SolleDor." + SplashScreen.class.getSimpleName();

    // Displaying time of the splashViewController.
    private static int SPLASH_DELAY_MS = 1000;

    // The Google service api
    private GoogleApiClient apiClient;

    // Location request object that will contain needed information to perform tracking.
    private LocationRequest locationRequest;

    // The current application context.
    private Context appContext;

    // User's session state.
    private SessionState userSession;

    /**
     * Registered in onResume and unregistered in onPause; it only logs whether the default
     * preference "sentTokenToServer" was true when the "registrationComplete" broadcast arrived.
     */
    private BroadcastReceiver registrationReceiver;

    // Messaging sender id.
    private final String senderId = "YOUR_SENDER_ID";

    // The number of startup steps that have been done.
    private int doneCount;

    // Mutex object to locking variable.
    private final Object countLock = new Object();

    // The handler to run splashScreen runnable.
    private final Handler handler = new Handler();

    // Runnable that will be run after displaying time of the splashViewController.
    private Runnable navigateRunnable;

    // The preference storing last location of user.
    private SharedPreferences locationPrefs;

    /**
     * Counts every run of the navigation runnable, including the first, and caps the waiting loop
     * at 60 runs.
     */
    private int retryCount = 0;

    /**
     * Set once languages come from the server or the local cache; unless a user info request is
     * pending, it ends the navigation wait.
     */
    private boolean languagesLoaded = false;

    /**
     * Set when an online navigation run proceeds; after that, a late 201 reply to the language
     * request is ignored.
     */
    private boolean navigated = false;

    /**
     * Deeplink fields hold values read from Branch link metadata; an empty string means none, and
     * all three are cleared after the next screen is started.
     */
    private String deeplinkType = "";

    private String deeplinkId = "";

    private String deeplinkName = "";

    /**
     * Cleared while a user info request is pending and restored by its response or its failure.
     */
    private boolean canNavigate = true;

    /**
     * Set in onStart when an access token exists without a refresh token; it makes the 151 reply
     * run continueStartup, which onStart skipped in that case.
     */
    private boolean needsTokenMigration = false;

    /**
     * Push fields are filled from the intent extras "type", "name", "body" and "route_id";
     * getStringExtra returns null for an absent extra, so these can be null, not just empty.
     */
    private String pushType = "";

    private String pushName = "";

    private String pushBody = "";

    private String pushRouteId = "";

    // Synchronized method to build play services client.
    // This will create a connection to play services,
    // and init the location request object.
    private synchronized void buildGoogleApiClient() {
        // createLocationRequest must run before connect, because onConnected leads to
        // startLocationUpdates, which passes locationRequest to the fused location API.
        Timber.tag(TAG).d("===== buildGoogleApiClient");

        // Create a connection.
        apiClient = new GoogleApiClient
                .Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Init the location request object.
        createLocationRequest();

        // Connect to the service.
        apiClient.connect();
    }

    private boolean checkPlayServices() {
        // Returns true only on SUCCESS; a user-recoverable error shows the platform error dialog
        // with request code 9000, and any other error finishes this activity, both returning
        // false.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                int requestCode = 9000;
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
                errorDialog.show();
            } else {
                Timber.tag(TAG).i("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Adds up the network steps so the navigation wait can end: a logged-in online user sends two
     * requests whose replies each add 1, a logged-out online user gets those 2 added at once, and
     * offline all 3 (including languages) are added at once. Example: offline, doneCount goes from
     * 0 to 3 with no request sent.
     */
    private void continueStartup() {
        if (SolleDorUtils.isNetworkConnectedOrConnecting(this)) {
            if (userSession.isLoggedIn()) {
                // Send request to backend server to check android app version.
                requestAppVersion();
                // Send request to backend server to send location and device token.
                sendLocationAndDeviceToken();
            } else {
                synchronized (countLock) {
                    doneCount += 2;
                }
            }
            // Sent for both logged-in and logged-out users while online; its reply adds the third
            // step and sets languagesLoaded.
            requestLanguageList();
        } else {
            synchronized (countLock) {
                doneCount += 3;
            }
        }
    }

    private void createLocationRequest() {
        // An interval of 0 asks for updates as fast as the provider gives them; updates keep
        // arriving until onStop removes them.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(0);
        // Fastest interval and high-accuracy priority are set only below API 29; from 29 on the
        // request keeps the library's defaults for those.
        if (Build.VERSION.SDK_INT < 29) {
            locationRequest.setFastestInterval(0);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Removing the old runnable first keeps at most one navigation run pending; this method is
     * called from onResume and onNewIntent, and onStop removes the pending run.
     */
    private void scheduleNavigation() {
        handler.removeCallbacks(navigateRunnable);
        navigateRunnable = new Runnable() {
            @Override
            public void run() {
                // doneCount is read here outside countLock only for logging.
                Log.d("test", "[run]: done count : ===== " + doneCount);
                Timber.tag(TAG).d("[run]: done count : ===== %d", doneCount);
                retryCount++;

                // MainActivity is the default; the online branch below may replace it with
                // SignUpActivity.
                Intent nextScreenIntent = new Intent(SplashScreen.this, MainActivity.class);

                // Offline, the wait is skipped and MainActivity opens at once with any extras;
                // navigated stays false.
                if (SolleDorUtils.isNetworkConnectedOrConnecting(SplashScreen.this)) {
                    // The wait re-posts itself every 500 ms while fewer than 60 runs have passed
                    // and either a user info request is pending or fewer than 3 steps are counted
                    // with languages not loaded. After the 1000 ms first delay at most 59 re-posts follow, so
                    // waiting ends by about 1000 + 59 × 500 = 30500 ms. retryCount is never reset,
                    // so later schedules share the same budget.
                    synchronized (countLock) {
                        // Check again later until the startup steps are done or retries run out.
                        if (((doneCount < 3 && languagesLoaded == false) || !canNavigate) && retryCount < 60) {
                            handler.postDelayed(this, 500);
                            return;
                        }
                    }

                    // A deep link id sends the user to MainActivity without the first-run or
                    // sign-up checks.
                    if (TextUtils.isEmpty(deeplinkId)) {
                        // First run opens SignUpActivity at page 0 and logs an "Install" event; a
                        // later run by a logged-out user opens page 5; a logged-in user keeps
                        // MainActivity.
                        if (AppPrefs.isFirstTime()) {
                            SolleDorApp.getInstance().getAppState().setFirstTimeAppRunning(
                                    true
                            );
                            nextScreenIntent = new Intent(SplashScreen.this, SignUpActivity.class);
                            Bundle homeData = new Bundle();
                            homeData.putInt("pageNumber", 0);
                            nextScreenIntent.putExtras(homeData);

                            Amplitude.getInstance().logEvent("Install");
                        } else {
                            SolleDorApp.getInstance().getAppState().setFirstTimeAppRunning(
                                    false
                            );
                            if (!userSession.isLoggedIn()) {
                                nextScreenIntent = new Intent(SplashScreen.this, SignUpActivity.class);
                                Bundle homeData = new Bundle();
                                homeData.putInt("pageNumber", 5);
                                nextScreenIntent.putExtras(homeData);
                            }
                        }
                    }

                    // Marks that the wait finished online, so handleMessage drops a language list
                    // that arrives afterwards.
                    navigated = true;
                }
                // Type and name are added together, so the name extra may be an empty string when
                // only a type came from the link.
                if (!android.text.TextUtils.isEmpty(deeplinkType)) {
                    nextScreenIntent.putExtra("KEY_DEEPLINK_TYPE", deeplinkType);
                    nextScreenIntent.putExtra("KEY_DEEPLINK_NAME", deeplinkName);
                }
                if (!android.text.TextUtils.isEmpty(deeplinkId)) {
                    nextScreenIntent.putExtra("KEY_DEEPLINK_ID", deeplinkId);
                }
                // Push extras are added only when a type is present; the name falls back to the
                // body when the name is null, and the route id is added only when not null.
                if (!android.text.TextUtils.isEmpty(pushType)) {
                    nextScreenIntent.putExtra("KEY_PUSH_NOTIFICATION_TYPE", pushType);
                    if (pushName != null) {
                        nextScreenIntent.putExtra("KEY_PUSH_NOTIFICATION_NAME", pushName);
                    } else {
                        nextScreenIntent.putExtra("KEY_PUSH_NOTIFICATION_NAME", pushBody);
                    }
                    if (pushRouteId != null) {
                        nextScreenIntent.putExtra("KEY_PUSH_NOTIFICATION_ROUTE_ID", pushRouteId);
                    }
                }

                // NEW_TASK with CLEAR_TOP starts the next screen on top of a cleared stack down to
                // any existing instance of it; this screen then finishes.
                nextScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(nextScreenIntent);
                finish();
                // Fields are cleared after starting the next screen so a later run does not pass
                // the same link or notification again.
                deeplinkId = "";
                deeplinkType = "";
                deeplinkName = "";
                pushType = "";
                pushName = "";
                pushBody = "";
                pushRouteId = "";
            }
        };
        // The first run waits SPLASH_DELAY_MS (1000 ms); later checks are re-posted every 500 ms
        // by the runnable itself.
        handler.postDelayed(navigateRunnable, SPLASH_DELAY_MS);
    }

    private void handleToken(String token) {
        // Without a link token the user becomes a guest: user name from getGuestEmail("en"), the
        // token preference set from a string resource, then a 151 request whose reply stores the
        // returned tokens.
        if (TextUtils.isEmpty(token)) {
            AppPrefs.setUserName(SolleDorUtils.getGuestEmail("en"));
            AppPrefs.setToken(getString(R.string.facebook_app_id));
            requestMigrateToken();
        } else {
            // A link token is sent with request 153; its reply stores the tokens and then requests
            // user info, holding navigation until that answers.
            requestDeeplinkToken(token);
        }

    }

    private void initBranch() {
        // Starts a Branch session with the launching intent's data URI; the callback runs
        // asynchronously and fills the deeplink fields that the navigation run reads.
        Branch.sessionBuilder(this)
                .withCallback(new Branch.BranchUniversalReferralInitListener() {
                    @Override
                    public void onInitFinished(@Nullable BranchUniversalObject branchUniversalObject,
                                               @Nullable LinkProperties linkProperties,
                                               @Nullable BranchError error) {
                        if (error != null) {
                            Timber.tag("BranchSDK_Tester").e("branch init failed. Caused by -" + error.getMessage());
                        } else {
                            Timber.tag("BranchSDK_Tester").e("branch init complete!");
                            if (branchUniversalObject != null) {
                                JSONObject metaData = branchUniversalObject.getContentMetadata().convertToJson();
                                // Metadata without a "type" key leaves all deeplink fields and
                                // tokens untouched.
                                if (metaData.has("type")) {
                                    try {
                                        String type = metaData.getString("type");
                                        // For type "redeem" the id is ignored, so deeplinkId stays
                                        // empty and navigation still applies the first-run and
                                        // sign-up rules. Example: type "route" with id "42" sets
                                        // deeplinkId "42" and MainActivity opens.
                                        if (!type.equals("redeem")) {
                                            String id = metaData.optString("id");
                                            if (!android.text.TextUtils.isEmpty(id))
                                                deeplinkId = id;
                                        }
                                        if (!android.text.TextUtils.isEmpty(type))
                                            deeplinkType = type;
                                        if (metaData.has("name")) {
                                            String name = metaData.getString("name");
                                            if (!android.text.TextUtils.isEmpty(name))
                                                deeplinkName = name;
                                        }
                                        // Only logged-out users are signed in from the link: a
                                        // "token" key goes to the deep link token request, and its
                                        // absence makes the user a guest.
                                        if (!userSession.isLoggedIn()) {
                                            if (metaData.has("token")) {
                                                String token = metaData.getString("token");
                                                handleToken(token);
                                            } else {
                                                handleToken("");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A JSONException stops reading at the failing key; fields
                                        // already set keep their values.
                                        e.printStackTrace();
                                    }
                                }
                                Timber.tag("BranchSDK_Tester").e("metadata " + branchUniversalObject.getContentMetadata().convertToJson());
                            }

                            if (linkProperties != null) {
                                Timber.tag("BranchSDK_Tester").e("Channel " + linkProperties.getChannel());
                                Timber.tag("BranchSDK_Tester").e("control params " + linkProperties.getControlParams());
                            }
                        }
                    }
                }).withData(getIntent().getData())
                .init();
    }

    private void readPushExtras() {
        // Reads from getIntent(), the intent that launched this activity; called at the end of
        // every onStart, so absent extras overwrite the fields with null.
        Timber.tag(TAG).d("getIntent(): %s", getIntent().getStringExtra("type"));
        Timber.tag(TAG).d("getIntent(): %s", getIntent().getStringExtra("name"));
        Timber.tag(TAG).d("getIntent(): %s", getIntent().getStringExtra("body"));
        Timber.tag(TAG).d("getIntent(): %s", getIntent().getStringExtra("route_id"));
        pushType = getIntent().getStringExtra("type");
        pushName = getIntent().getStringExtra("name");
        pushBody = getIntent().getStringExtra("body");
        pushRouteId = getIntent().getStringExtra("route_id");
    }

    private void readPushExtras(Intent intent) {
        // Same as the no-argument version but reads the intent delivered to onNewIntent.
        Timber.tag(TAG).d("getIntent(): %s", intent.getStringExtra("type"));
        Timber.tag(TAG).d("getIntent(): %s", intent.getStringExtra("name"));
        Timber.tag(TAG).d("getIntent(): %s", intent.getStringExtra("body"));
        Timber.tag(TAG).d("getIntent(): %s", intent.getStringExtra("route_id"));
        pushType = intent.getStringExtra("type");
        pushName = intent.getStringExtra("name");
        pushBody = intent.getStringExtra("body");
        pushRouteId = intent.getStringExtra("route_id");
    }

    private Intent newServiceIntent(int requestMessage) {
        // The REQUEST_OWNER extra carries this instance's hashCode, which replies echo as
        // requestOwner and checkOwner compares; REQUEST_MESSAGE carries the request code that
        // replies echo as requestMessage.
        Intent serviceIntent = new Intent(this, AppService.class);
        serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", hashCode());
        serviceIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", requestMessage);
        return serviceIntent;
    }

    private void updateLanguages(List<Language2> languages, boolean needSaved) {
        // Replaces the contents of the session's language list in place, so holders of that list
        // see the new items.
        List<Language2> currenLanguageList = userSession.getLanguageList();
        currenLanguageList.clear();
        currenLanguageList.addAll(languages);
        // Sorts by name with String.compareTo, which is case-sensitive. Example: "Spanish",
        // "English" becomes "English", "Spanish".
        Collections.sort(currenLanguageList, new Comparator<Language2>() {
            @Override
            public int compare(Language2 lhs, Language2 rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        //Save list of languages to local file for reusing later
        if (needSaved) {
            new LanguagesSaver().execute(currenLanguageList);
        }
    }

    private void saveUserTokens(LoginResult2 loginResult) {
        // Email, access token and user id go to both the session and the preferences; the refresh
        // token is stored only in the preferences.
        String username = loginResult.getEmail();
        String token = loginResult.getAccessToken();
        String userId = loginResult.getUserId();
        userSession.setCurrentUsername(username);
        userSession.setCurrentToken(token);
        userSession.setCurrentUserId(userId);
        AppPrefs.setUserName(username);
        AppPrefs.setToken(token);
        AppPrefs.setUserId(userId);
        AppPrefs.setRefreshToken(loginResult.getRefreshToken());
    }

    /*************** API Request ***************/

    // Send request to backend server to check android version.
    private void requestAppVersion() {
        // The request goes straight to handleMessage; its 201 reply compares the minimum version
        // with the installed one and counts one step.
        Timber.tag(TAG).i("[sendRequestToGetAndroidAppVersion]:");
        Message2 message = new Message2();
        message.code = 126;
        handleMessage(message);
    }

    private void requestLanguageList() {
        // Code 133 is sent to the server when connected, otherwise served from the local language
        // file.
        Message2 message = new Message2();
        message.code = 133;
        handleMessage(message);
    }

    private void requestDeeplinkToken(String token) {
        Timber.tag(TAG).i("[sendRequestToGetToken]:");
        Message2 message = new Message2();
        message.code = 153;
        Bundle requestData = new Bundle();
        // Stored under "token"; the 153 case copies this bundle into the service intent as extras.
        requestData.putString("token", token);
        message.data = requestData;
        handleMessage(message);
    }

    /**
     * canNavigate stays false until the user info response (201 or 301 answering 121) sets it
     * back.
     */
    private void requestUserInfo() {
        // The user id comes from the preferences; in the deep link flow saveUserTokens has just
        // written it.
        canNavigate = false;
        Message2 message = new Message2();
        message.code = 121;
        Bundle requestData = new Bundle();
        requestData.putString("id", AppPrefs.getUserId());
        message.data = requestData;
        handleMessage(message);
    }

    private void requestMigrateToken() {
        // The 201 reply stores the returned tokens and continues startup only when
        // needsTokenMigration is set.
        Timber.tag(TAG).i("[sendRequestToMigrateToken]:");
        Message2 message = new Message2();
        message.code = 151;
        handleMessage(message);
    }

    private void requestRefreshToken() {
        // Sent when a 302 reply arrives; the 201 reply stores the new tokens and runs
        // continueStartup again.
        Timber.tag(TAG).i("[sendRequestToRefreshToken]:");
        Message2 message = new Message2();
        message.code = 152;
        handleMessage(message);
    }

    /*************** API Request ***************/

    protected boolean checkOwner(Message2 message) {
        // Matches only replies to requests this instance sent, because each request carries this
        // hashCode; a 201 for another owner makes handleMessage return, while 301 and 302 are just
        // skipped.
        if (message.requestOwner == SplashScreen.this.hashCode()) {
            return true;
        } else {
            Timber.tag(TAG).d("checkOwner false (%d:%d)", message.requestOwner,
                    SplashScreen.this.hashCode());
            return false;
        }
    }

    @Subscribe
    public void handleMessage(Message2 message) {
        // Request codes 113, 121, 126, 133, 151, 152 and 153 are turned into service intents; 201,
        // 301 and 302 are replies; any other code is ignored.
        Timber.tag(TAG).d("%s %s", "[handleMessage]:", MessageDispatcher.codeName(message.code));
        switch (message.code) {
            case 126:
                // Create an intent to send request to background service.
                Intent sendRequestGetAppVersionIntent = newServiceIntent(message.code);
                sendRequestGetAppVersionIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_APP_VERSION");
                sendRequestGetAppVersionIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", SplashScreen.this.hashCode());
                sendRequestGetAppVersionIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                // Start background service to do task.
                startServiceCompat(sendRequestGetAppVersionIntent);
                break;

            case 133:
                // Uses isNetworkConnected, not the connected-or-connecting check used elsewhere,
                // so a connecting network falls to the local file.
                if (SolleDorUtils.isNetworkConnected(this)) {
                    // Create an intent to send request to background service.
                    Intent sendRequestGetLanguagesIntent = newServiceIntent(message.code);
                    sendRequestGetLanguagesIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_LANGUAGES");
                    sendRequestGetLanguagesIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", SplashScreen.this.hashCode());
                    sendRequestGetLanguagesIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                    // Start background service to do task.
                    startServiceCompat(sendRequestGetLanguagesIntent);
                } else {
                    // Offline: use the languages saved locally.
                    new LanguagesLoader(new LanguagesLoader.LanguagesCallback() {
                        @Override
                        public void onLanguagesLoaded(List<Language2> cachedLanguageList) {
                            // An empty cached list keeps the current session list but still counts
                            // the step and marks languages loaded, so the wait is not held up.
                            if (cachedLanguageList.size() > 0) {
                                updateLanguages(cachedLanguageList, false);
                            }
                            languagesLoaded = true;
                            synchronized (countLock) {
                                doneCount++;
                            }
                        }
                    }).execute();
                }
                break;

            case 113:
                // Create an intent to send request to background service.
                Intent sendRequestUserLocationAndDeviceTokenIntent = newServiceIntent(message.code);
                sendRequestUserLocationAndDeviceTokenIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_USER_LOCATION_DEVICE_TOKEN");
                sendRequestUserLocationAndDeviceTokenIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", SplashScreen.this.hashCode());
                sendRequestUserLocationAndDeviceTokenIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);

                Bundle userLocationAndDeviceToken = new Bundle();
                userLocationAndDeviceToken.putString("device_token", AppPrefs.getRegistrationId());
                // Latitude and longitude come from the session's last known location, which
                // onLocationChanged updates.
                userLocationAndDeviceToken.putString("last_login_lat", String.valueOf(userSession.getLastKnownLocation().getLatitude()));
                userLocationAndDeviceToken.putString("last_login_lng", String.valueOf(userSession.getLastKnownLocation().getLongitude()));
                sendRequestUserLocationAndDeviceTokenIntent.putExtras(userLocationAndDeviceToken);
                // Start background service to do task.
                startServiceCompat(sendRequestUserLocationAndDeviceTokenIntent);
                break;

            case 301:
                // Failed response to one of this screen's requests.
                if (checkOwner(message)) {
                    // A failed user info request restores canNavigate, so the wait is not held
                    // until the retry cap.
                    if (message.requestMessage == 121) {
                        canNavigate = true;
                    }
                    // Increase process count
                    synchronized (countLock) {
                        // Each owned failure counts one step whatever request failed, so a failed
                        // version or location request does not stall the wait.
                        doneCount++;
                    }
                    Timber.tag(TAG).d("[send location and token error]: done count : ===== %d", doneCount);
                }
                break;


            case 201:
                // Successful response; the request it answers is in requestMessage.
                int currentMessage = message.requestMessage;
                // Replies for another owner end the method here, before any profile, version or
                // language data is applied.
                if (!checkOwner(message)) {
                    return;
                }
                if (currentMessage == 113) {
                    UserProfile userProfile1 = (UserProfile) message.data;
                    String userIdFromDevice = AppPrefs.getUserId();
                    Timber.tag(TAG).d("%s user id returned from server %s", "[handleMessage]:", userProfile1.getId());
                    Timber.tag(TAG).d("%s user id returned from device %s", "[handleMessage]:", userIdFromDevice);


                    // The profile is applied only when the stored user id passes this check; when
                    // the ids differ the method returns before doneCount is incremented, so this
                    // step is not counted.
                    if (userIdFromDevice == "" || userIdFromDevice.equalsIgnoreCase(userProfile1.getId())) {
                        AppPrefs.setUserFirstName(userProfile1.getName());
                        AppPrefs.setUserLastName(userProfile1.getLastName());
                        AppPrefs.setUserAvatar(userProfile1.getAvatarUrl());
                        AppPrefs.setUserSlug(userProfile1.getSlug());
                        if (userProfile1.getLanguage() != null) {
                            String languageName = userProfile1.getLanguage().getName();
                            String languageCode = userProfile1.getLanguage().getCode();

                            AppPrefs.setUserLanguageName(languageName);
                            AppPrefs.setUserLanguageCode(languageCode);
                        }
                        Timber.tag(TAG).d("%s result returned from server with metric is %s of user id %s", "[handleMessage]:", userProfile1.getMetric(), userIdFromDevice);
                        Timber.tag(TAG).d("%s swf code %s and swf credits %s of user id %s", "[handleMessage]:", userProfile1.getSwfCode(), userProfile1.getSwfCredits(), userIdFromDevice);

                        // Negative credit counts are not stored; null code and restrict credit
                        // values are skipped too.
                        if (userProfile1.getSwfCredits() >= 0) {
                            userSession.setSwfCredits(userProfile1.getSwfCredits());
                        }

                        if (userProfile1.getSwfCode() != null) {
                            userSession.setSwfCode(userProfile1.getSwfCode());
                        }
                        if (userProfile1.getRestrictCredit() != null) {
                            userSession.setRestrictCredits(userProfile1.getRestrictCredit());
                        }


                        // Without a unit chosen by the user, the server metric "km" (any case)
                        // sets km and anything else, null included, sets miles.
                        if (!AppPrefs.isUnitByUser()) {
                            if (userProfile1.getMetric() != null && userProfile1.getMetric().equalsIgnoreCase("km")) {
                                AppPrefs.setUnit("km");
                            } else {
                                AppPrefs.setUnit("miles");
                            }

                        } else {
                            // With a unit chosen by the user, a server metric that is null, empty
                            // or different sends a PATCH carrying the local unit. Example: device
                            // "km", server "miles", so metric "km" is sent; a match sends nothing.
                            if (userProfile1.getMetric() != null && userProfile1.getMetric() != "" && userProfile1.getMetric().equalsIgnoreCase(AppPrefs.getUnit())) {

                            } else {
                                Intent updateUnitRequestIntent = newServiceIntent(message.code);
                                updateUnitRequestIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PATCH_USER_INFO");
                                updateUnitRequestIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", SplashScreen.this.hashCode());
                                updateUnitRequestIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                                // The PATCH is sent only with a non-empty stored user id, and it
                                // is started with startService, not startServiceCompat.
                                if (userIdFromDevice != null && !userIdFromDevice.equalsIgnoreCase("")) {
                                    Bundle saveSettings = new Bundle();
                                    saveSettings.putString("id", userIdFromDevice);
                                    saveSettings.putString("metric", AppPrefs.getUnit());
                                    updateUnitRequestIntent.putExtras(saveSettings);
                                    startService(updateUnitRequestIntent);
                                }

                            }

                        }
                    } else {
                        return;
                    }


                    // Increase process count
                    synchronized (countLock) {
                        doneCount++;
                    }

                    Timber.tag(TAG).d("[send location and token successfully]: done count : ===== %d", doneCount);
                } else if (currentMessage == 126) {
                    BaseResponse androidStatus1 = (BaseResponse) message.data;
                    Timber.tag(TAG).d(androidStatus1.getSuccessMessage());
                    String minAppVersion1 = androidStatus1.getSuccessMessage();
                    // Get current app version.
                    String appVersionName = SolleDorUtils.getVersionName(this);
                    // Stays -1 when the comparison throws, so a version string that fails to
                    // compare clears the upgrade flag.
                    int compare = -1;
                    try {
                        compare = SolleDorUtils.compareVersions(minAppVersion1, appVersionName);
                    } catch (Exception e) {
                        Timber.tag(TAG).e(e.getMessage(), e);
                    }

                    Timber.tag(TAG).d("compare = " + compare);
                    // Need to upgrade app if min app version is higher than current app version.
                    AppPrefs.setNeedUpgradeApp(compare > 0);

                    // Increase process count
                    synchronized (countLock) {
                        doneCount++;
                    }
                    Timber.tag(TAG).d("[check android version successfully]: done count : ===== %d", doneCount);
                } else if (currentMessage == 133) {
                    // A list that arrives after navigation is dropped without counting a step.
                    if (navigated)
                        return;
                    LanguageList languageList1 = (LanguageList) message.data;
                    Timber.tag(TAG).d("%s result returned from server with language total is %s", "[handleMessage]:", languageList1.getTotalCount());
                    updateLanguages(languageList1.getLanguages(), true);
                    languagesLoaded = true;
                    synchronized (countLock) {
                        doneCount++;
                    }
                } else if (currentMessage == 121) {
                    // Restores canNavigate but adds no step; the wait still needs three steps or a
                    // loaded language list.
                    canNavigate = true;
                    UserProfile userProfile2 = (UserProfile) message.data;
                    if (userProfile2.getSwfCredits() >= 0) {
                        userSession.setSwfCredits(userProfile2.getSwfCredits());
                    }
                    if (userProfile2.getSwfCode() != null) {
                        userSession.setSwfCode(userProfile2.getSwfCode());
                    }
                    if (userProfile2.getRestrictCredit() != null) {
                        userSession.setRestrictCredits(userProfile2.getRestrictCredit());
                    }
                    userSession.setCurrentUserFirstName(userProfile2.getName());
                    userSession.setCurrentUserLastName(userProfile2.getLastName());
                    AppPrefs.setUserFirstName(userProfile2.getName());
                    AppPrefs.setUserLastName(userProfile2.getLastName());
                    AppPrefs.setUserAvatar(userProfile2.getAvatarUrl());
                    AppPrefs.setUserSlug(userProfile2.getSlug());

                    // Here the unit changes only when the user has not chosen one; no PATCH is
                    // sent in either case.
                    if (!AppPrefs.isUnitByUser()) {
                        if (userProfile2.getMetric() != null && userProfile2.getMetric().equalsIgnoreCase("km")) {
                            AppPrefs.setUnit("km");
                        } else {
                            AppPrefs.setUnit("miles");
                        }
                    }
                    if (userProfile2.getLanguage() != null) {
                        String languageName = userProfile2.getLanguage().getName();
                        String languageCode = userProfile2.getLanguage().getCode();
                        AppPrefs.setUserLanguageName(languageName);
                        AppPrefs.setUserLanguageCode(languageCode);
                    }

                } else if (currentMessage == 151) {
                    LoginResult2 loginResult2 = (LoginResult2) message.data;
                    Timber.tag(TAG).d("migrate token = " + loginResult2.toString());
                    saveUserTokens(loginResult2);
                    // A migration started by handleToken only stores tokens; one started by
                    // onStart also runs continueStartup, which onStart deferred.
                    if (needsTokenMigration) {
                        continueStartup();
                    }
                } else if (currentMessage == 152) {
                    LoginResult2 loginResult2 = (LoginResult2) message.data;
                    Timber.tag(TAG).d("refresh token = " + loginResult2.toString());
                    saveUserTokens(loginResult2);
                    // continueStartup runs again here, sending its requests and adding its counts
                    // again.
                    continueStartup();
                } else if (currentMessage == 153) {
                    LoginResult2 loginResult2 = (LoginResult2) message.data;
                    Timber.tag(TAG).d("refresh token = " + loginResult2.toString());
                    saveUserTokens(loginResult2);
                    // Tokens are saved first so requestUserInfo reads the new user id from the
                    // preferences.
                    requestUserInfo();
                }
                break;
            case 151: {
                // Create an intent to send request to background service.
                Intent sendRequestMigrateTokenIntent = newServiceIntent(message.code);
                sendRequestMigrateTokenIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_MIGRATE_TOKEN");
                sendRequestMigrateTokenIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", SplashScreen.this.hashCode());
                sendRequestMigrateTokenIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                // Start background service to do task.
                startServiceCompat(sendRequestMigrateTokenIntent);
                break;
            }
            case 152: {
                // Create an intent to send request to background service.
                Intent sendRequestRefreshTokenIntent = newServiceIntent(message.code);
                sendRequestRefreshTokenIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_REFRESH_TOKEN");
                sendRequestRefreshTokenIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", SplashScreen.this.hashCode());
                sendRequestRefreshTokenIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                // Start background service to do task.
                startServiceCompat(sendRequestRefreshTokenIntent);
                break;
            }
            case 121: {
                Intent sendRequestUserInfoIntent = newServiceIntent(message.code);
                sendRequestUserInfoIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_USER_INFO");
                sendRequestUserInfoIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", SplashScreen.this.hashCode());
                sendRequestUserInfoIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                // The bundle from requestUserInfo supplies the "id" extra.
                sendRequestUserInfoIntent.putExtras((Bundle) message.data);
                startServiceCompat(sendRequestUserInfoIntent);
                break;
            }
            case 153:
                // Create an intent to send request to background service.
                Intent sendRequestGetTokenIntent = newServiceIntent(message.code);
                sendRequestGetTokenIntent.setAction("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_DEEPLINK_TOKEN");
                sendRequestGetTokenIntent.putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", SplashScreen.this.hashCode());
                sendRequestGetTokenIntent.putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message.code);
                // The bundle from requestDeeplinkToken supplies the "token" extra.
                sendRequestGetTokenIntent.putExtras((Bundle) message.data);
                // Start background service to do task.
                startServiceCompat(sendRequestGetTokenIntent);
                break;
            case 302: {
                // The server asks for a new token.
                if (checkOwner(message)) {
                    // Refreshes tokens only for replies to this instance's own requests.
                    requestRefreshToken();
                }
                break;
            }
        }
    }

    // Start location updates.
    protected void startLocationUpdates() {
        Timber.tag(TAG).d("===== start location update");
        // When connected and both fine and coarse location permissions are missing, the location
        // step is counted without a fix; otherwise fused location updates are requested and
        // onLocationChanged counts the step.
        if (apiClient.isConnected() && (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // doneCount is read outside countLock; above 3, no further location credit is added.
            if (doneCount > 3) {
                return;
            }

            // Increase process count
            synchronized (countLock) {
                doneCount++;
            }
            Timber.tag(TAG).d("[location success]: done count : ===== %d", doneCount);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    apiClient, locationRequest, this);
        }
    }

    // Stop location udpates.
    protected void stopLocationUpdates() {
        Timber.tag(TAG).d("===== stop location update");
        // Called only from onStop while the client is connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                apiClient, this);
    }

    // Method will be call when connected to play services.
    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reopened at once; onConnected then requests location updates
        // again.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        final Intent intent = new Intent(SplashScreen.this, BackgroundService.class);
        // On API 26 and up the background service is started as a foreground service from a post
        // to the main looper; below 26 a plain start is used.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startForegroundService(intent);
                }
            });

        } else {
            startService(intent);
        }
        // Finish when launched again from the launcher on top of an existing task.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            // The return skips all setup below, including EventBus registration and userSession,
            // so this instance does none of that setup work.
            finish();
            return;
        }
        MapboxCacheMigrator.INSTANCE.migrateOfflineDb(getApplicationContext());

        // These two flags are reset on every launch that passes the task check.
        AppPrefs.setDownloadPocketMode(false);
        AppPrefs.setNeedShowNewlyDialog(true);

        // Checking user's session login if required.
        if (SolleDorApp.getInstance().getAppState().isLoggedIn()) {
            // Analytics user ids are set only for a logged-in session, using the stored user name.
            Amplitude.getInstance().setUserId(AppPrefs.getUserName());
            AnalyticsTracker.setUserId(AppPrefs.getUserName());
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("Source", "Direct");
        } catch (JSONException e) {
            Timber.tag(TAG).e(e, e.getMessage());
        }
        Amplitude.getInstance().logEvent("App Open", obj);

        //Register this object with EventBus to get async responses of requests
        ApiClient.eventBus.register(this);
        // Getting reference of location sharedPreferences.
        locationPrefs = getSharedPreferences("preference_location", MODE_PRIVATE);

        // Get current application context.
        appContext = getApplicationContext();

        // Get user's session state from application state.
        userSession = ((SolleDorApp) appContext).getAppState();

        // Set content view for activity screen as defined in the splash_with_solledor_slogan layout file.
        setContentView(R.layout.splash_with_solledor_slogan);

        registrationReceiver = new BroadcastReceiver() {
            // The registrationReceiver built here only takes effect after onResume registers it.
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Timber.tag(TAG).i("Token retrieved and sent to server! You can now use gcmsender to send downstream messages to this app.");
                } else {
                    Timber.tag(TAG).i("An error occurred while either fetching the InstanceID token, sending the fetched token to the server or subscribing to the PubSub topic. Please try running the sample again..");
                }
            }
        };

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            Intent startRegistrationService = new Intent(this, RegistrationIntentService.class);
            startServiceCompat(startRegistrationService);
        }

        // With GPS off the location step is counted at once; onStart checks GPS again and counts
        // again in that case.
        if (!SolleDorUtils.isGpsEnabled(this)) {
            // Increase process count to get other important data from backend server.
            synchronized (countLock) {
                doneCount++;
            }

            Timber.tag(TAG).d("[location success]: done count : ===== %d", doneCount);
        } else {
            buildGoogleApiClient();
        }
        // The token from Firebase Messaging is handed to onFcmToken.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> onFcmToken(token));
    }

    /**
     * Does nothing with the token.
     */
    private static void onFcmToken(String token) {
    }

    @Override
    protected void onDestroy() {
        // Reset number of done steps.
        // This will make the next circles can be continued.
        doneCount = 0;
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The encoded location is saved under "key_location" in the "preference_location"
        // preferences and set as the session's last known location before counting.
        Timber.tag(TAG).d("%s %s", "[onConnected]:", LocationCriteria.encodeLocation(this, location));

        locationPrefs
                .edit()
                .putString("key_location", LocationCriteria.encodeLocation(this, location))
                .apply();

        userSession.setLastKnownLocation(location);

        // Updates keep arriving until onStop; once more than 3 steps are counted, later fixes only
        // refresh the stored location.
        if (doneCount > 3) {
            return;
        }

        // Increase process count to get other important data from backend server.
        synchronized (countLock) {
            doneCount++;
        }
        Timber.tag(TAG).d("[location success]: done count : ===== %d", doneCount);

        // A logged-in user in the foreground sends location and token, whose reply counts the
        // second step; otherwise that step is counted here. Example: guest with doneCount 0 goes
        // to 2.
        if (userSession.isLoggedIn() && ForegroundLocationManager.getInstance().isInForeground()) {
            // Send request to backend server to send location and device token.
            sendLocationAndDeviceToken();
        } else {
            synchronized (countLock) {
                doneCount++;
            }
        }
    }

    private void startServiceCompat(Intent serviceIntent) {
        // Any exception from starting the service is swallowed; no reply then arrives, and the
        // wait relies on other steps or the 60-run cap.
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);

            } else {
                startService(serviceIntent);
            }
        } catch (java.lang.Exception e) {
        }
    }

    // Method to send request to backend server to send user's location and device token.
    private void sendLocationAndDeviceToken() {
        Timber.tag(TAG).i("[sendUserLocationAndDeviceTokenToBackend]:");
        Message2 message = new Message2();
        message.code = 113;
        handleMessage(message);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        // A Branch intent is tracked as a sign-in, labelled "Deeplink" or "Deeplink Guest" by
        // login state.
        if (intent != null && intent.hasExtra("branch_intent")) {
            if (userSession.isLoggedIn()) {
                Analytics.INSTANCE.trackSignIntoAccount("Deeplink");
            } else {
                Analytics.INSTANCE.trackSignIntoAccount("Deeplink Guest");
            }
        }

        // A forced new Branch session reinitialises with a callback that only logs the referring
        // parameters or the error.
        if (intent != null && intent.hasExtra("branch_force_new_session") &&
                intent.getBooleanExtra("branch_force_new_session", false)) {
            Branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(@Nullable JSONObject referringParams, @Nullable BranchError error) {
                    if (error != null) {
                        Timber.tag("BranchSDK_Tester").e(error.getMessage());
                    } else if (referringParams != null) {
                        Timber.tag("BranchSDK_Tester").e(referringParams.toString());
                    }
                }
            }).reInit();
        }

        // Notification extras arriving while this screen exists replace the stored ones and
        // replace any pending navigation run with a new one.
        if (intent != null && (intent.hasExtra("route_id") || intent.hasExtra("type"))) {
            // The new extras replace the stored push fields before a fresh navigation run is
            // scheduled with the full 1000 ms delay.
            readPushExtras(intent);
            scheduleNavigation();
        }


    }


    @Override
    protected void onPause() {
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
        Timber.tag(TAG).i("[onPause]:");
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Code 10005 opens MainActivity with "loadTo" 1; code 10007 resets the first-time flag and
        // finishes; other codes do nothing.
        switch (requestCode) {
            case 10005: {
                Intent nextScreenIntent = new Intent(SplashScreen.this, MainActivity.class);
                nextScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                nextScreenIntent.putExtra("loadTo", 1);
                startActivity(nextScreenIntent);
                finish();
            }
            break;
            case 10007:
                AppPrefs.resetFirstTime();
                finish();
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
    protected void onResume() {
        super.onResume();
        Timber.tag(TAG).i("[onResume]:");

        // Both overlay music services are stopped whenever this screen resumes.
        stopService(new Intent(this, AppOverlayMusicPlayerService.class));
        stopService(new Intent(this, AppOverlayMusicBackgoundPlayerSerive.class));

        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));

        // Each resume restarts the navigation wait, beginning with the 1000 ms delay.
        scheduleNavigation();

    }

    @Override
    public void onStart() {
        Timber.tag(TAG).i("[onStart]:");
        // Re-registers after onStop unregistered, without registering twice on first start.
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this);
        }
        // An access token without a refresh token is migrated first, and continueStartup waits for
        // the 151 reply; otherwise startup continues now.
        if (!TextUtils.isEmpty(AppPrefs.getToken()) && TextUtils.isEmpty(AppPrefs.getRefreshToken())) {
            needsTokenMigration = true;
            requestMigrateToken();
        } else {
            continueStartup();
        }
        if (!SolleDorUtils.isGpsEnabled(this)) {
            // Increase process count to get other important data from backend server.
            synchronized (countLock) {
                doneCount++;
            }

            Timber.tag(TAG).d("[location success]: done count : ===== %d", doneCount);
        } else {
            // Connect to the location client.
            if (apiClient != null && !apiClient.isConnected()) {
                apiClient.connect();
            } else if (apiClient == null) {
                buildGoogleApiClient();
            }
        }
        super.onStart();

        // Branch reads the launching intent's data; the deeplink fields it sets are picked up by
        // the pending navigation run.
        initBranch();

        // Reads push extras from the launching intent on each start.
        readPushExtras();
    }

    @Override
    public void onStop() {
        Timber.tag(TAG).i("[onStop]:");
        // Updates are removed before disconnecting, while the client can still handle the removal.
        if (apiClient != null && apiClient.isConnected()) {
            stopLocationUpdates();
            apiClient.disconnect();
        }
        // Cancels any pending navigation run; onResume schedules a new one.
        handler.removeCallbacks(navigateRunnable);
        //Unregister this object from EventBus
        ApiClient.eventBus.unregister(this);
        super.onStop();
    }

}
