package me.solledor.android;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.activeandroid.ActiveAndroid;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.greenrobot.eventbus.EventBus;

import app.util.AnalyticsTracker;
import app.util.AppPrefs;

import io.branch.referral.Branch;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.event.BillingUpdate;
import me.solledor.android.service.ForegroundLocationManager;
import timber.log.Timber;

/**
 * The application: holds the one session state, the Play Billing client (its purchase updates go
 * to the default EventBus as BillingUpdate) and the player screen currently shown, and sets up the
 * libraries the screens use.
 */
public class SolleDorApp extends Application {
    private static SolleDorApp instance;

    private final SessionState appState = new SessionState();
    private BillingClient billingClient;
    private FragmentActivity currentActivity;

    public static SolleDorApp getInstance() {
        return instance;
    }

    /** The one session state of the process. */
    public SessionState getAppState() {
        return appState;
    }

    /** Same as getAppState. */
    public SessionState appState() {
        return appState;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPrefs.init(this);
        ActiveAndroid.initialize(this);
        ForegroundLocationManager.init(this);

        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        initFirebase();
        AnalyticsTracker.init(this);
        initFacebook();
        initBranch();
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        getBillingClient();
    }

    /** The Firebase project settings come from string resources; one default app per process. */
    private void initFirebase() {
        if (!FirebaseApp.getApps(this).isEmpty()) {
            return;
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id))
                .setApiKey(getString(R.string.google_api_key))
                .setProjectId(getString(R.string.project_id))
                .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                .build();
        FirebaseApp.initializeApp(this, options);
    }

    private void initFacebook() {
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.setClientToken(getString(R.string.facebook_client_token));
        FacebookSdk.sdkInitialize(this);
    }

    private void initBranch() {
        Branch.getAutoInstance(this, getString(R.string.branch_key));
    }

    /**
     * The Play Billing client, connected once. Purchase updates are posted as BillingUpdate events;
     * without a store to talk to the connection simply never becomes ready.
     */
    public synchronized BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener((billingResult, purchases) -> {
                        BillingUpdate update = new BillingUpdate();
                        update.setBillingResult(billingResult);
                        update.setPurchases(purchases);
                        EventBus.getDefault().post(update);
                    })
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Timber.d("Billing setup: %d", billingResult.getResponseCode());
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Timber.d("Billing service disconnected");
                }
            });
        }
        return billingClient;
    }

    /** The player screen while it is shown (it sets and clears itself). */
    public FragmentActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(FragmentActivity activity) {
        this.currentActivity = activity;
    }

    public boolean isPlayerActivity() {
        return currentActivity != null;
    }
}
