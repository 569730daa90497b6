/*
 * Runs the app's server requests on a background thread. Each start command's Intent is queued to
 * a HandlerThread, where dispatchRequest matches the action string to one handler method. Most
 * handlers read an owner code and a message code from the extras, and answer a zero message code
 * with a 301 message through MessageDispatcher. Otherwise they build arguments from the extras or
 * AppPrefs and enqueue a call on ApiClient.AuthService with an ApiCallback holding both codes.
 * onCreate must run before onStartCommand because it creates the handler that receives the jobs,
 * and each job ends with stopSelf for its own start id.
 */
package me.solledor.android.service;

import app.broadcast.ApiCallback;
import app.broadcast.ApiClient;
import app.handler.MessageDispatcher;
import app.notification.NotificationRequest;
import app.util.AppPrefs;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.solledor.android.model.EmailRequest;
import me.solledor.android.model.ErrorResponse;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import timber.log.Timber;

/**
 * Its working state is the looper and handler created in onCreate. onDestroy quits that looper, so
 * one service instance owns a single worker thread from onCreate until onDestroy, and a later
 * instance starts its own thread.
 */
public class AppService extends Service {

    /**
     * Resolves to "SolleDor.AppService"; every Timber call in this class tags its output with it,
     * while the Log.e call in the crash handler uses its own tag.
     */
    private static final String TAG = "SolleDor." + AppService.class.getSimpleName();

    /**
     * Kept so onDestroy can quit the worker thread that onCreate started; it is assigned once per
     * instance, before any job can arrive.
     */
    private Looper serviceLooper;
    /**
     * onStartCommand posts every job here, so it must already exist when the first start command
     * arrives; the service lifecycle runs onCreate first, which is where it is built.
     */
    private ServiceHandler serviceHandler;

    /**
     * Shared by onCreate and onStartCommand for both the channel they create and the notification
     * they pass to startForeground, so the notification always names the channel this class has
     * just created.
     */
    private String channelId = "vm_appservice_channel";

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        /**
         * Binds the handler to the worker thread's looper, so handleMessage runs on that thread
         * and not on the main thread that calls onStartCommand.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs one job at a time, in the order onStartCommand posted them. dispatchRequest only
         * enqueues the network call and returns, so stopSelf here is reached as soon as the call
         * is queued, not when the server answers.
         */
        @Override
        public void handleMessage(Message msg) {
            // msg.obj holds exactly the Intent that onStartCommand received; dispatchRequest
            // returns at once when it is null, and stopSelf is still called for that start id.
            Intent intent = (Intent) msg.obj;
            dispatchRequest(intent);

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }

    /**
     * Runs once per service instance, before any onStartCommand. It installs the crash handler,
     * puts the service in the foreground on API 26 and above, and starts the worker thread and
     * handler that every later start command depends on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before the rest of setup so that a throwable raised later in this method
        // already reaches the wrapper. Each onCreate in the same process wraps whatever handler is
        // the default at that moment.
        installUncaughtExceptionHandler();

        // Below API 26 none of the channel or foreground steps run, and the service proceeds
        // straight to starting its worker thread.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            try {
                // IMPORTANCE_NONE together with the null sound on the next line keeps the channel
                // quiet; the notification built below also asks to be silent.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel for app service", NotificationManager.IMPORTANCE_NONE);
                notificationChannel.setSound(null, null);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists does not add a second channel, so
                // repeating these steps in onStartCommand still leaves a single channel for this
                // id.
                manager.createNotificationChannel(notificationChannel);
            }catch (Exception e){
                // Only printed; a failure here does not stop the foreground request in the finally
                // block or the rest of onCreate.
                e.printStackTrace();
            } finally {
                // Placed in finally so startForeground is attempted even when channel creation
                // threw. Any exception from startForeground is swallowed, and the worker thread is
                // still created.
                try {
                    // Notification id 1 is the same id onStartCommand uses, so both calls refer to
                    // one foreground notification rather than posting two.
                    startForeground(1, new NotificationCompat.Builder(this, channelId).setContentTitle("").setContentText("").setSilent(true).build());
                }catch (Exception e){}
            }
        }

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread has to be started before getLooper is called; getLooper waits until the new
        // thread has prepared its looper and then returns it.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        // Every job posted to this handler runs on that one background thread, one after another,
        // so handlers never run concurrently with each other.
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    /**
     * Called on the main thread for each start. It repeats the foreground steps, then only hands
     * the Intent to the worker thread, so it returns without doing any network work itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeats the channel and foreground steps from onCreate on every start command, so each
        // start re-requests the foreground state, not only the first one after onCreate.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            try {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Channel for app service", NotificationManager.IMPORTANCE_NONE);
                notificationChannel.setSound(null, null);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                try {
                    // Uses the same channel id and notification id 1 as onCreate; calling
                    // setSilent twice has the same effect as calling it once.
                    startForeground(1, new NotificationCompat.Builder(this, channelId).setContentTitle("").setSilent(true).setContentText("").setSilent(true).build());
                }catch (Exception e){}
            }
        }

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = serviceHandler.obtainMessage();
        // startId travels in arg1 so handleMessage can pass it to stopSelf. With jobs queued,
        // stopSelf(id) stops the service only when id is the newest start id: if starts 1 and 2
        // are both queued, finishing job 1 calls stopSelf(1), which does nothing because 2 is
        // newer, and finishing job 2 stops the service.
        msg.arg1 = startId;
        msg.obj = intent;
        // The job is queued, not run here; it starts on the worker thread after every job posted
        // before it has finished.
        serviceHandler.sendMessage(msg);

        // If we get killed after returning from here, do not restart
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Adds nothing to the base behaviour; since onBind returns null, no client binds to this
        // service.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Ends the worker thread started in onCreate; the next onCreate starts a new one.
        serviceLooper.quit();
        // Runs after quit(), which discards messages still waiting in the queue, so start requests
        // that were posted but not yet handled when the service is destroyed never reach
        // dispatchRequest.
        super.onDestroy();
    }

    /**
     * Queries purchases with the languages, transports and sort extras, passed as strings in that
     * order; an absent extra is passed as null.
     */
    private void requestRoutePurchases(Intent intent) {
        // Both codes default to 0 when the extra is absent. requestOwner is passed on without any
        // check, while a 0 requestMessage stops the request below. The same two reads open every
        // handler in this class.
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        // codeName only turns the message code into readable log text; the request itself uses the
        // raw integer codes.
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getPurchases]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        // A 0 message code means the caller set no reply code. The caller is then answered through
        // MessageDispatcher with message 301 and an ErrorResponse built from 401, and no network
        // call is made.
        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getPurchases]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        // enqueue returns at once. The ApiCallback built from the two codes receives the server
        // reply later, after this job has already returned and stopSelf has run.
        ApiClient.AuthService.getPurchases(bundle.getString("languages"),bundle.getString("transports"),bundle.getString("sort")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Fetches one route using the id and language_code extras, passed as strings in that order.
     */
    private void requestRouteDetail(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getRouteDetail]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getRouteDetail]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getRouteDetail(bundle.getString("id"),bundle.getString("language_code")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Forwards eleven string extras to getRoutes in a fixed order: search_route, city_id, page,
     * per_page, radius, unit, lat, lng, languages, transports, sort. Values such as page or lat
     * must be put in the Intent as strings, because getString returns null for a key stored as an
     * int or double, so such a value would arrive as null.
     */
    private void requestRoutes(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getRoutes]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getRoutes]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getRoutes(bundle.getString("search_route"),bundle.getString("city_id"),
                bundle.getString("page"),bundle.getString("per_page"),bundle.getString("radius"),
                bundle.getString("unit"),bundle.getString("lat"),bundle.getString("lng"),
                bundle.getString("languages"),bundle.getString("transports"),
                bundle.getString("sort")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * A lighter route query with four string filters plus the detail flag, which is false when
     * that extra is absent. Its log lines use the [getRoutes] label, the same label requestRoutes
     * uses.
     */
    private void requestRoutesLite(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getRoutes]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getRoutes]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getRoutesLite(bundle.getString("search_route"),bundle.getString("city_id"),bundle.getString("languages"),bundle.getString("transports"),bundle.getBoolean("detail",false)).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Enqueues the newsletter status call without logging and without checking the message code,
     * so a 0 code is passed on to ApiCallback instead of producing the 301 error message.
     */
    private void requestNewsletterStatus(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        ApiClient.AuthService.getStatusofNewsletter().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads no extras besides the two codes. Its log lines use the [getRoutes] label, so they look
     * like requestRoutes output.
     */
    private void requestSuggestionCities(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getRoutes]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));
        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getRoutes]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.getSuggestionCities().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Uses the same migrateToken endpoint as requestMigrateToken, but sends the token extra under
     * deep_link_token instead of an authentication_token built from stored credentials.
     */
    private void requestDeeplinkToken(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getTokenFromDeeplink]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getTokenFromDeeplink]:parameters are missing ");
            return;
        }

        // Read straight from the extras Bundle; when the token extra is absent, null is put into
        // the map, which HashMap accepts as a value.
        String token = intent.getExtras().getString("token");

        Map<String, String> params = new HashMap<>();
        params.put("deep_link_token", token);

        ApiClient.AuthService.migrateToken(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes only the limit extra, as a string, to getTopListenRoutes.
     */
    private void requestTopListenRoutes(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getTopListenRoutes]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getTopListenRoutes]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getTopListenRoutes(bundle.getString("limit")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads no extras beyond the two codes; the call itself takes no arguments from here.
     */
    private void requestTourCredits(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getTourCredits]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getTourCredits]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.getTourCredits().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }
    /**
     * Fetches user info for the id extra, read as a string; an absent id is passed as null.
     */
    private void requestUserInfo(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getUserInfo]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getUserInfo]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        String id = bundle.getString("id");

        ApiClient.AuthService.getUserInfo(id).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Matches the action with equals in a fixed if-else chain. A null Intent, a null action or an
     * action not listed does nothing, and handleMessage still calls stopSelf for that start id.
     * Each matching branch calls exactly one handler, and the job ends when that handler returns.
     */
    private void dispatchRequest(Intent intent){
        if (intent == null){
            return;
        }

        String action = intent.getAction();
        if (action == null){
            return;
        }
        // Actions are compared as full strings, so a sender must use exactly these literals.
        // Adding a new request means adding a branch here and a handler method below.
        if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_CITIES")) {
            getCities(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTES")){
            requestRoutes(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_DETAIL")){
            requestRouteDetail(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AUTHORS")){
            getAuthors(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_AUTHOR_DETAIL")){
            getAuthorDetail(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SIGN_UP")){
            sendSignUpRequest(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN")){
            sendLoginRequest(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN_WITH_FACEBOOK")){
            sendLoginWithFacebookRequest(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN_WITH_APPLE")){
            sendLoginWithAppleRequest(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGIN_WITH_GOOGLE")){
            sendLoginWithGoogleRequest(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_RESET_PASSWORD")){
            sendResetPasswordRequest(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LOGOUT")){
            sendLogoutRequest(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_USER_LOCATION_DEVICE_TOKEN")){
            sendUserLocationAndDeviceToken(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_RATING")){
            postRating(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_COMMENTS")){
            getComments(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_COMMENT")){
            postComment(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SEND_RECEIPT")){
            sendReceipt(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_PURCHASES")){
            requestRoutePurchases(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_ROUTE_NEWEST_PURCHASES")){
            getNewestPurchases(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_USER_INFO")){
            requestUserInfo(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PATCH_USER_INFO")){
            setUserInfo(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SWF_CREDIT_USAGE")){
            postSwfCreditUsage(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_RESTRICT_CREDIT_CODE")){
            postRestrictCreditUsage(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PROMOTIONAL_CODE")){
            sendPromotionalCode(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_COUPON_CODE")){
            sendCouponCode(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_TRACERT_START")){
            postTracertStart(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_APP_VERSION")){
            getAndroidAppVersion(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_LOCATION_DOWNLOADED")){
            sendLocationDownloaded(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POST_LOCATION_PURCHASED")){
            sendLocationPurchased(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_EMAIL_ME_A_LINK")){
            emailMeALink(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_LANGUAGES")){
            getLanguages(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PAYMENT_STATE_DECLINE")){
            postPaymentStatesDecline(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SUGGESTION_CITY")){
            requestSuggestionCities(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_CITY_BY_COUNTRY")){
            getCitiesByCountry(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_BANNER")){
            getBanner(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SUGGESTION_KEYWORD")){
            getAutoCompleteKeyword(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_TOP_LISTEN_ROUTES")){
            requestTopListenRoutes(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_POPULAR_ROUTES")){
            getPopularRoutes(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_NEAREST_CITY")){
            getNearestCity(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_NEAREST_COUNTRY")){
            getNearestCountries(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_USER_PROFILE")){
            updateUserInfo(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_DELETE_ACCOUNT")){
            deleteAccount(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PUBLISHER_DETAIL")){
            getPublisherDetail(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_PUBLISHER_BASIC_INFO")){
            getPublisherBasicInfo(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_MIGRATE_TOKEN")){
            // Routed to requestMigrateToken, which builds its credential from AppPrefs rather than
            // from the Intent.
            requestMigrateToken(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_REFRESH_TOKEN")){
            refreshToken(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_DEEPLINK_TOKEN")){
            // Routed to requestDeeplinkToken, which shares migrateToken's endpoint but takes its
            // token from the Intent.
            requestDeeplinkToken(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_TOUR_CREDITS")){
            requestTourCredits(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_ROUTE_LITE")){
            requestRoutesLite(intent);
        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_BOOKMARK_STATUS")) {
            updateBookmarkStatus(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_LIBRARY")){
            getLibrary(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_FAVORITES")){
            getFavorites(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_FEEDBACKS")){
            getFeedbacks(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_FEEDBACKS")){
            updateFeedbacks(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_ADDITIONAL_INFO")){
            updateAdditionalInfo(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_NOTIFICATIONS")){
            getNotifications(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_NOTIFICATIONS")) {
            updateNotification(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_CITY")){
            followCity(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_CITY")){
            unfollowCity(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_FOLLOW_AUTHOR")){
            followAuthor(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_UNFOLLOW_AUTHOR")){
            unfollowAuthor(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_LIST_AD_CARD")){
            getAdCard(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_STATUS_OF_NEWSLETTER")){
            // This branch and getAdCard's are the only routes to handlers that skip the zero
            // message code check.
            requestNewsletterStatus(intent);
        }else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_SERVER_SUBSCRIBE_EMAIL_FOR_NEWSLETTER")){
            subscribeEmailForNewsletter(intent);
        }
    }
    /**
     * Handles every uncaught throwable once this service has installed itself. An
     * android.util.AndroidRuntimeException, which includes the wrong-thread error named below, is
     * logged and then Looper.loop() re-enters the message loop on the failing thread, when that
     * thread has a looper. That thread keeps running and the process is not killed. Every other
     * throwable, and one on a thread without a looper, goes to the handler that was the default
     * before installation. When there was none, the throwable is dropped without a log.
     */
    private static void handleUncaughtException(Thread.UncaughtExceptionHandler handler, Thread thread, Throwable ex) {
        // Decided only by the type of the throwable; the thread it was thrown on is checked only
        // through Looper.myLooper below.
        boolean isUIThreadIssue = false;

        // only show if the crash is from UI thread
        if (ex instanceof android.util.AndroidRuntimeException){ //CalledFromWrongThreadException
                isUIThreadIssue = true;
        }

        // The default handler runs on the thread that threw, so Looper.myLooper() is that thread's
        // looper. For a plain thread without a looper it is null, and the throwable goes to the
        // previous handler instead.
        if (isUIThreadIssue && Looper.myLooper() != null) {
            Log.e("Error", "DefaultUncaughtExceptionHandler", ex );
            // start a new message loop
            Looper.loop();
        }
        else if ( handler != null) {
            // Passing everything else on keeps the crash handling that was in place before this
            // service installed itself.
            handler.uncaughtException(thread, ex);
        }
    }
    /**
     * Replaces the process-wide default handler with a lambda that forwards to
     * handleUncaughtException together with the handler that was the default before. It applies to
     * every thread without its own handler, not only to this service's worker thread.
     */
    private void installUncaughtExceptionHandler() {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        // Read before the set call below. Read afterwards, it would return the new lambda, and
        // delegation would call itself instead of the earlier handler.
        Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((t, e) ->
                AppService.handleUncaughtException(originalHandler, t, e) );
    }

    /**
     * Builds the credential from AppPrefs rather than from the Intent, and sends it as
     * authentication_token to migrateToken.
     */
    private void requestMigrateToken(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[migrateToken]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[migrateToken]:parameters are missing ");
            return;
        }
        String email = AppPrefs.getUserName();
        String token = AppPrefs.getToken();

        // Plain string concatenation: a user name "user" and a token "tok" give "user:tok", and a
        // null value becomes the text "null" in its position.
        String xAuthenticationToken = email + ":" + token;

        Map<String, String> params = new HashMap<>();
        params.put("authentication_token", xAuthenticationToken);

        ApiClient.AuthService.migrateToken(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }
    /**
     * Posts either a reply or a top-level comment on item id. A non-empty parent_id selects
     * postReplyToComment, which receives parent_id both as an argument and in the body; a null or
     * empty parent_id selects postComment.
     */
    private void postComment(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[postComment]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[postComment]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        String parentId = bundle.getString("parent_id");
        String id = bundle.getString("id");
        // Defaults to false when absent, and is sent below as the text "true" or "false".
        boolean isAnonymos = bundle.getBoolean("anonymous");
        // Both the null check and the length check are needed: an empty parent_id string goes to
        // the top-level branch, just as a missing one does.
        if (parentId != null && parentId.length() > 0) {
            params.put("parent_id", parentId);
            params.put("body", bundle.getString("body"));
            params.put("anonymous", String.valueOf(isAnonymos));

            ApiClient.AuthService.postReplyToComment(id, parentId, params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
        }
        else {
            params.put("body", bundle.getString("body"));
            params.put("anonymous", String.valueOf(isAnonymos));
            ApiClient.AuthService.postComment(id,params).enqueue(new ApiCallback<>(requestOwner, requestMessage));

        }
    }
    /**
     * Reports a declined payment for route_id. The device field is the constant lowercase android,
     * unlike the capitalised Android sent by the login handlers.
     */
    @SuppressLint("LogNotTimber")
    private void postPaymentStatesDecline(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[postPaymentStatesDecline]", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[postPaymentStatesDecline]parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("route_id", bundle.getString("route_id"));
        params.put("device", "android");
        ApiClient.AuthService.postPaymentStatesDecline(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Sends score as an Integer and dimension as a string for item id; the map holds Object values
     * so the score is not turned into text here.
     */
    private void postRating(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[postRating]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[postRating]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, Object> params = new HashMap<>();
        int score = 0;
        try {
            // parseInt accepts only a whole number: "4" gives 4, while "4.5", an empty string or a
            // missing score (null) throw NumberFormatException. A null extras Bundle also throws
            // inside this try. All of these take the error path below.
            score = Integer.parseInt(bundle.getString("score"));
        } catch (Exception e) {
            Timber.tag(TAG).e("[postRating]:the format of score not correct.");
            // As in the missing-message case, a bad score is answered with the 301 error.
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            // Returns before the rating call, so a bad score never reaches the server.
            return;
        }
        params.put("score", score);
        params.put("dimension", bundle.getString("dimension"));
        ApiClient.AuthService.postRating(bundle.getString("id"),params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Sends route_id and restrict_credit_id as strings in the body map; either one is null when
     * its extra is absent.
     */
    private void postRestrictCreditUsage(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[postRestrictCreditUsage]", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[postRestrictCreditUsage]parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("route_id", bundle.getString("route_id"));
        params.put("restrict_credit_id", bundle.getString("restrict_credit_id"));
        ApiClient.AuthService.postRestrictCreditUsage(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Sends only route_id in the body map.
     */
    private void postSwfCreditUsage(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[postSwfCreditUsage]", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[postSwfCreditUsage]parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("route_id", bundle.getString("route_id"));
        ApiClient.AuthService.postSwfCreditUsage(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * route_id is passed as the call's first argument, separate from the state value that travels
     * in the map.
     */
    private void postTracertStart(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[postTracertStart]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[postTracertStart]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("state",bundle.getString("state"));
        ApiClient.AuthService.postTracertStart(bundle.getString("route_id"),params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Takes the refresh token from AppPrefs. No Intent extras other than the two codes are read,
     * so the caller cannot supply a different token.
     */
    private void refreshToken(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[refreshToken]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[refreshToken]:parameters are missing ");
            return;
        }

        String refreshToken = AppPrefs.getRefreshToken();

        Map<String, String> params = new HashMap<>();
        params.put("refresh_token", refreshToken);

        ApiClient.AuthService.refreshToken(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes coupon_code, the isBookingReference flag (false when absent) and routeLanguageId. Two
     * of these keys are camel case, unlike the snake case keys used elsewhere, so senders must
     * match them exactly.
     */
    private void sendCouponCode(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendCouponCode]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendCouponCode]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.sendCouponCode(bundle.getString("coupon_code"), bundle.getBoolean("isBookingReference"), bundle.getString("routeLanguageId")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Sends four string fields. download_lat, download_lng and distance are passed on as the text
     * given, with no parsing or range check here.
     */
    private void sendLocationDownloaded(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendLocationDownloaded]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendLocationDownloaded]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("route_id", bundle.getString("route_id"));
        params.put("download_lat", bundle.getString("download_lat"));
        params.put("download_lng", bundle.getString("download_lng"));
        params.put("distance", bundle.getString("distance"));
        ApiClient.AuthService.sendLocationDownloaded(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Same shape as sendLocationDownloaded, but uses the purchase_lat and purchase_lng keys for
     * the position.
     */
    private void sendLocationPurchased(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendLocationPurchased]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendLocationPurchased]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("route_id", bundle.getString("route_id"));
        params.put("purchase_lat", bundle.getString("purchase_lat"));
        params.put("purchase_lng", bundle.getString("purchase_lng"));
        params.put("distance", bundle.getString("distance"));
        ApiClient.AuthService.sendLocationPurchased(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Builds a nine-key login body: seven values copied from the extras, plus the two constants
     * user_device Android and app_type Global.
     */
    private void sendLoginRequest(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendLoginRequest]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendLoginRequest]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("email", bundle.getString("email"));
        // The password is copied into the map as given; this handler neither logs it nor
        // transforms it.
        params.put("password", bundle.getString("password"));
        params.put("UUID", bundle.getString("UUID"));
        params.put("version", bundle.getString("version"));
        params.put("device_token", bundle.getString("device_token"));
        params.put("user_device", "Android");
        params.put("app_type","Global");
        params.put("language_code", bundle.getString("language_code"));
        params.put("user_token", bundle.getString("user_token"));
        ApiClient.AuthService.sendLoginRequest(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Builds the same nine-key body as sendLoginRequest, with authorization_code and
     * identity_token in place of email and password. Its log lines carry the
     * [sendLoginWithFacebookRequest] label, so entries with that label can come from either login
     * handler.
     */
    private void sendLoginWithAppleRequest(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendLoginWithFacebookRequest]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendLoginWithFacebookRequest]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("authorization_code", bundle.getString("authorization_code"));
        params.put("identity_token", bundle.getString("identity_token"));
        params.put("UUID", bundle.getString("UUID"));
        params.put("version", bundle.getString("version"));
        params.put("device_token", bundle.getString("device_token"));
        params.put("user_device", "Android");
        params.put("app_type","Global");
        params.put("language_code", bundle.getString("language_code"));
        params.put("user_token", bundle.getString("user_token"));
        ApiClient.AuthService.sendLoginWithAppleRequest(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Builds an eight-key body: the token extra replaces email and password, and the rest match
     * sendLoginRequest.
     */
    private void sendLoginWithFacebookRequest(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendLoginWithFacebookRequest]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendLoginWithFacebookRequest]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("token", bundle.getString("token"));
        params.put("UUID", bundle.getString("UUID"));
        params.put("version", bundle.getString("version"));
        params.put("device_token", bundle.getString("device_token"));
        params.put("user_device", "Android");
        params.put("app_type","Global");
        params.put("language_code", bundle.getString("language_code"));
        params.put("user_token", bundle.getString("user_token"));
        ApiClient.AuthService.sendLoginWithFacebookRequest(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Builds a seven-key body. Unlike the other login handlers it sends no user_token, and token
     * carries the sign-in value.
     */
    private void sendLoginWithGoogleRequest(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendLoginWithGoogleRequest]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendLoginWithGoogleRequest]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("UUID", bundle.getString("UUID"));
        params.put("version", bundle.getString("version"));
        params.put("device_token", bundle.getString("device_token"));
        params.put("user_device", "Android");
        params.put("app_type","Global");
        params.put("language_code", bundle.getString("language_code"));
        params.put("token", bundle.getString("token"));
        ApiClient.AuthService.sendLoginWithGoogleRequest(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * The body holds only the constant pair user_device Android; no extras besides the two codes
     * are read.
     */
    private void sendLogoutRequest(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendLogoutRequest]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendLogoutRequest]:parameters are missing ");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("user_device", "Android");
        ApiClient.AuthService.sendLogoutRequest(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads no extras beyond the two codes; the deleteAccount call takes no arguments from here.
     */
    private void deleteAccount(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[deleteAccount]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[deleteAccount]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.deleteAccount().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * The code is read from the swf_code extra and passed as a single string.
     */
    private void sendPromotionalCode(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendPromotionalCode]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendPromotionalCode]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.sendPromotionalCode(bundle.getString("swf_code")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads nothing beyond the two codes; the call takes no arguments from here.
     */
    private void emailMeALink(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[emailMeALink]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[emailMeALink]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.emailMeALink().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Forwards route_id, product_id, price, currency, receipt_data and signature as strings, plus
     * the constant device android. price is sent as the text given, with no parsing.
     */
    private void sendReceipt(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendReceipt]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendReceipt]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("route_id", bundle.getString("route_id"));
        params.put("product_id", bundle.getString("product_id"));
        params.put("price", bundle.getString("price"));
        params.put("currency", bundle.getString("currency"));
        params.put("receipt_data", bundle.getString("receipt_data"));
        params.put("signature", bundle.getString("signature"));
        params.put("device", "android");

        ApiClient.AuthService.sendReceipt(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }
    /**
     * Also requires its id: a missing Bundle, a missing author_id or a 0 message code each produce
     * the 301 error message. This path writes no log lines.
     */
    private void followAuthor(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);

        String authorId = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Only read when the Bundle exists, so a missing Bundle leaves authorId null and leads
            // to the error below instead of a NullPointerException.
            authorId = bundle.getString("author_id", null);
        }
        if (requestMessage == 0 || authorId == null) {
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            return;
        }

        ApiClient.AuthService.followAuthor(authorId).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * The body holds only email.
     */
    private void sendResetPasswordRequest(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendResetPasswordRequest]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendResetPasswordRequest]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("email", bundle.getString("email"));

        ApiClient.AuthService.sendResetPasswordRequest(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Same checks as followAuthor, using the city_id extra; a missing Bundle, a missing city_id or
     * a 0 message code produce the 301 error message.
     */
    private void followCity(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);

        String cityId = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            cityId = bundle.getString("city_id", null);
        }
        if (requestMessage == 0 || cityId == null){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            return;
        }

        ApiClient.AuthService.followCity(cityId).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Builds a six-key body: email, password, language_id and device_token from the extras, plus
     * the constant user_device and app_type. It sends language_id, where the login handlers send
     * language_code.
     */
    private void sendSignUpRequest(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendSignUpRequest]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendSignUpRequest]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();

        Map<String, String> params = new HashMap<>();
        params.put("email", bundle.getString("email"));
        params.put("password", bundle.getString("password"));
        params.put("language_id", bundle.getString("language_id"));
        params.put("user_device", "Android");
        params.put("app_type","Global");
        params.put("device_token", bundle.getString("device_token"));

        ApiClient.AuthService.sendSignUpRequest(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads no extras beyond the two codes.
     */
    private void getAndroidAppVersion(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getAndroidAppVersion]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getAndroidAppVersion]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.getAndroidAppVersion().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }


    /**
     * Sends device_token together with last_login_lat and last_login_lng, as the strings given.
     */
    private void sendUserLocationAndDeviceToken(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[sendUserLocationAndDeviceToken]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[sendUserLocationAndDeviceToken]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("device_token", bundle.getString("device_token"));
        params.put("last_login_lat", bundle.getString("last_login_lat"));
        params.put("last_login_lng", bundle.getString("last_login_lng"));
        ApiClient.AuthService.sendUserLocationAndDeviceToken(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Fetches one author by the id extra, read as a string.
     */
    private void getAuthorDetail(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getAuthorDetail]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getAuthorDetail]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getAuthorDetail(bundle.getString("id")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes start and limit as strings, start first; either one is null when absent.
     */
    private void getAuthors(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getAuthors]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getAuthors]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getAuthors(bundle.getString("start"), bundle.getString("limit")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * The id extra picks the user through the call's first argument, while metric and
     * language_code travel in the body map.
     */
    private void setUserInfo(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[setUserInfo]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[setUserInfo]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        Map<String, String> params = new HashMap<>();
        params.put("metric", bundle.getString("metric"));
        params.put("language_code", bundle.getString("language_code"));
        ApiClient.AuthService.setUserInfo(bundle.getString("id"), params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads no search text from the Intent; getSuggestKeyword is called with no arguments.
     */
    private void getAutoCompleteKeyword(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getAutoCompleteKeyword]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getAutoCompleteKeyword]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.getSuggestKeyword().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Needs a non-null email, and a missing Bundle or a 0 message code also produce the 301 error.
     * An empty string passes the null check and is sent.
     */
    private void subscribeEmailForNewsletter(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);

        String email = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            email = bundle.getString("email", null);
        }
        if (requestMessage == 0 || email == null) {
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            return;
        }

        Map<String, Object> body = new HashMap<>();
        // The email is nested in an EmailRequest under the newsletter_subscriber key, which is why
        // the map's value type is Object.
        body.put("newsletter_subscriber", new EmailRequest(email));
        ApiClient.AuthService.subscribeEmailForNewsletter(body).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads no extras beyond the two codes.
     */
    private void getBanner(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getBanner]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getBanner]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.getBanners().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Mirrors followAuthor: the same author_id extra and the same checks, but it calls
     * unfollowAuthor.
     */
    private void unfollowAuthor(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);

        String authorId = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            authorId = bundle.getString("author_id", null);
        }
        if (requestMessage == 0 || authorId == null) {
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            return;
        }

        ApiClient.AuthService.unfollowAuthor(authorId).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes only the language_code extra, as a string.
     */
    private void getCities(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getCities]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getCities]:parameters are missing ");
            return;
        }
        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getCities(bundle.getString("language_code")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Mirrors followCity: the same city_id extra and the same checks, but it calls unfollowCity.
     */
    private void unfollowCity(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);

        String cityId = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            cityId = bundle.getString("city_id", null);
        }
        if (requestMessage == 0 || cityId == null) {
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            return;
        }

        ApiClient.AuthService.unfollowCity(cityId).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes only the country_id extra, as a string.
     */
    private void getCitiesByCountry(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getCitiesByCountry]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getCitiesByCountry]:parameters are missing ");
            return;
        }
        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getCitiesByCountry(bundle.getString("country_id")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Sends body and route_id in a string map. Its log lines use the [getFeedbacks] label.
     */
    private void updateAdditionalInfo(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getFeedbacks]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getFeedbacks]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        String body = bundle.getString("body");
        String routeId = bundle.getString("route_id");

        Map<String, String> params = new HashMap<>();
        params.put("body", body);
        params.put("route_id", routeId);
        ApiClient.AuthService.updateAdditionalInfo(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Fetches comments for the id extra.
     */
    private void getComments(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getComments]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getComments]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getComments(bundle.getString("id")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes only route_id; no target state is sent from here. Its log lines use the [getRoutes]
     * label.
     */
    private void updateBookmarkStatus(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getRoutes]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getRoutes]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.updateBookmarkStatus(bundle.getString("route_id")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }
    /**
     * Reads no extras beyond the two codes.
     */
    private void getFavorites(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getFavorites]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getFavorites]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.getFavorites().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }
    /**
     * Sends feedback ids with route_id. Its log lines use the [getFeedbacks] label, the same as
     * getFeedbacks.
     */
    private void updateFeedbacks(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getFeedbacks]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getFeedbacks]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        // Read as an int array from the id extra; it is null when absent or when stored under
        // another type.
        int[] id = bundle.getIntArray("id");
        String routeId = bundle.getString("route_id");

        // The map holds Object values so the int[] can sit beside the route_id string.
        Map<String, Object> params = new HashMap<>();
        params.put("feedback_ids", id);
        params.put("route_id", routeId);
        ApiClient.AuthService.updateFeedbacks(params).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes only route_id, as a string.
     */
    private void getFeedbacks(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getFeedbacks]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getFeedbacks]:parameters are missing ");
            return;
        }
        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getFeedbacks(bundle.getString("route_id")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads a NotificationRequest stored as a Serializable under the object extra. A missing one
     * or a 0 message code produces the 301 error message, and no log lines are written.
     */
    private void updateNotification(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        NotificationRequest notificationRequest = (NotificationRequest) intent.getSerializableExtra("object");

        if (requestMessage == 0 || notificationRequest == null){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            return;
        }

        // The request's own getId supplies the first argument, and the whole object is also passed
        // as the second.
        ApiClient.AuthService.updateNotification(notificationRequest.getId(), notificationRequest).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Reads no extras beyond the two codes.
     */
    private void getLanguages(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getLanguages]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getLanguages]:parameters are missing ");
            return;
        }

        ApiClient.AuthService.getLanguages().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Builds a multipart profile update in which each part is optional: a part whose source string
     * is null or empty stays null and is passed to updateUserInfo as null.
     */
    private void updateUserInfo(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[updateUserInfo]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[updateUserInfo]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();

        MultipartBody.Part avatar = null;
        String urlString = bundle.getString("image_url");
        // TextUtils.isEmpty is true for both null and the empty string, so either one leaves
        // avatar null.
        if (!TextUtils.isEmpty(urlString)) {
            // The image_url string is parsed as a Uri, and its string form is used as a local file
            // path. That file's name becomes the filename of the avatar part.
            File avatarFile = new File(Uri.parse(urlString).toString());
            // The body refers to the File; its contents are read when the request is written, not
            // in this method.
            RequestBody file = RequestBody.create(MediaType.parse("multipart/form-data"), avatarFile);
            avatar = MultipartBody.Part.createFormData("avatar", avatarFile.getName(), file);
        }

        RequestBody firstName = null, lastName = null;
        String firstNameString = bundle.getString("first_name");
        String lastNameString = bundle.getString("last_name");
        if (!TextUtils.isEmpty(firstNameString)) {
            // The name parts use the same multipart/form-data media type as the avatar.
            firstName = RequestBody.create(MediaType.parse("multipart/form-data"), firstNameString);
        }
        if (!TextUtils.isEmpty(lastNameString)) {
            lastName = RequestBody.create(MediaType.parse("multipart/form-data"), lastNameString);
        }

        ApiClient.AuthService.updateUserInfo(firstName, lastName, avatar).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }
    /**
     * Queries the library. The first argument is the constant true; wishlisted, created_by_me and
     * owned default to false; ids, page, per_page, lat, lng and sort are strings, null when
     * absent.
     */
    private void getLibrary(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getLibrary]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getLibrary]:parameters are missing ");
            return;
        }
        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getLibrary(true,bundle.getBoolean("wishlisted",false),
        bundle.getBoolean("created_by_me",false),bundle.getBoolean("owned",false),
        bundle.getString("ids"), bundle.getString("page"),bundle.getString("per_page"),bundle.getString("lat"),
                bundle.getString("lng"),bundle.getString("sort")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }
    /**
     * Like requestNewsletterStatus, this handler neither logs nor checks the message code before
     * enqueuing.
     */
    private void getAdCard(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        ApiClient.AuthService.getAdCard().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes page, limit, lat and lng as strings in that order; getNearestCountries takes the same
     * four.
     */
    private void getNearestCity(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getNearestCity]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getNearestCity]:parameters are missing ");
            return;
        }
        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getNearestCities(bundle.getString("page"), bundle.getString("limit"), bundle.getString("lat"), bundle.getString("lng")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes the same four strings as getNearestCity, in the same order, to the countries call.
     */
    private void getNearestCountries(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getNearestCountries]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getNearestCountries]:parameters are missing ");
            return;
        }
        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getNearestCountries(bundle.getString("page"), bundle.getString("limit"), bundle.getString("lat"), bundle.getString("lng")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes days_ago as a string, with no parsing here.
     */
    private void getNewestPurchases(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getNewestPurchases]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getNewestPurchases]:parameters are missing ");
            return;
        }
        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getNewestPurchases(bundle.getString("days_ago")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Checks the message code but writes no log lines, either on success or on the error path.
     */
    private void getNotifications(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            return;
        }

        ApiClient.AuthService.getNotifications().enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Passes only the limit extra, as a string.
     */
    private void getPopularRoutes(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getPopularRoutes]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getPopularRoutes]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getPopularRoutes(bundle.getString("limit")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }
    /**
     * Fetches basic publisher info for the id extra.
     */
    private void getPublisherBasicInfo(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getPublisherBasicInfo]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getPublisherBasicInfo]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getPublisherBasicInfo(bundle.getString("id")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

    /**
     * Fetches the full publisher detail for the id extra, with the same single argument as
     * getPublisherBasicInfo.
     */
    private void getPublisherDetail(Intent intent) {
        int requestOwner = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_OWNER", 0);
        int requestMessage = intent.getIntExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", 0);
        Timber.tag(TAG).d("%s requestOwner = %d | requestMessage(%d) = %s", "[getPublisherDetail]:", requestOwner, requestMessage, MessageDispatcher.codeName(requestMessage));

        if (requestMessage == 0){
            MessageDispatcher.sendMessage(301, requestOwner, requestMessage, new ErrorResponse(401));
            Timber.tag(TAG).e("[getPublisherDetail]:parameters are missing ");
            return;
        }

        Bundle bundle = intent.getExtras();
        ApiClient.AuthService.getPublisherDetail(bundle.getString("id")).enqueue(new ApiCallback<>(requestOwner, requestMessage));
    }

}
