/*
 * Tracks whether any of the app's activities is on screen by listening to activity lifecycle
 * callbacks, and ties fused location updates to that state. A resume sets the foreground state at
 * once. A pause schedules a check 500 ms later that reports background only if no activity resumed
 * in between, so moving between activities does not produce a background and foreground pair. On
 * each background-to-foreground transition with GPS enabled, a new Google API client is built and
 * connected; onConnected starts updates, and onActivityStopped stops them and disconnects while
 * paused. init must run once with the Application before getInstance is used.
 */
package me.solledor.android.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.broadcast.ApiClient;

import me.solledor.android.SolleDorApp;
import me.solledor.android.model.event.CommentList;

import app.util.SolleDorUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ForegroundLocationManager
        implements Application.ActivityLifecycleCallbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    public static final String TAG = "a";

    /**
     * Listeners are called from the lifecycle callbacks and the delayed check: onForeground on
     * each resume that follows a background state, onBackground when the delayed check finds no
     * resume since the last pause.
     */
    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    private boolean inForeground = false;
    /**
     * Set on every pause and cleared on every resume; the delayed check and onActivityStopped read
     * it to tell whether any activity has resumed since the last pause.
     */
    private boolean paused = true;
    private static ForegroundLocationManager instance;
    /**
     * The Application passed to init; onLocationChanged casts it to SolleDorApp, so init must
     * receive that class.
     */
    private static Context appContext;

    /**
     * Handler() binds to the looper of the thread that constructs the instance inside init, and
     * the delayed background check runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * A copy-on-write list iterates over a snapshot, so a listener may add or remove listeners
     * while being notified.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The pending background check, kept so the next pause or resume can cancel it; at most one is
     * pending at a time.
     */
    private Runnable backgroundCheckRunnable;
    /**
     * Null until the first foreground transition with GPS enabled; each such transition replaces
     * it with a new client.
     */
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;

    /**
     * Registers this instance for connection callbacks and builds the request before connect, so
     * onConnected, which calls startLocationUpdates, finds locationRequest already set.
     */
    private synchronized void connectApiClient() {
        apiClient = new GoogleApiClient.Builder(appContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
        apiClient.connect();
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
            // Interval 0 asks for updates as often as the provider delivers them; from API 29 on,
            // the fastest interval and priority are not set here and keep the values a new
            // LocationRequest starts with.
            locationRequest.setInterval(0);
            if (Build.VERSION.SDK_INT < 29) {
                locationRequest.setFastestInterval(0);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
    }

    /**
     * Throws until init has run once.
     */
    public static ForegroundLocationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised - invoke "
                    + "at least once with parameterised init/get");
        }

        return instance;
    }

    /**
     * Only the first call registers lifecycle callbacks and stores the context; later calls ignore
     * their argument and return the same instance.
     */
    public static ForegroundLocationManager init(Application application) {
        if (instance == null) {
            instance = new ForegroundLocationManager();
            application.registerActivityLifecycleCallbacks(instance);
            appContext = application;
        }
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    // Trigger new location updates at interval
    protected void startLocationUpdates() {
        Timber.tag(TAG).d("===== start location update");
        // Requests updates only when the client is connected and fine or coarse permission is
        // granted; otherwise it returns silently and no fixes arrive until the next connection.
        if (apiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Request location updates
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    protected void stopLocationUpdates() {
        Timber.tag(TAG).d("===== stop location update");
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /**
     * Example: leaving activity A for B pauses A at 0 ms and posts a check for 500 ms. B resumes
     * at about 200 ms, cancels the check and clears paused, so no background event fires. Pressing
     * Home instead leaves paused true, and the check at 500 ms reports background.
     */
    @Override
    public void onActivityPaused(Activity activity) {
// activity paused so set flag to true
        paused = true;

        // remove current callback
        if (backgroundCheckRunnable != null) {
            handler.removeCallbacks(backgroundCheckRunnable);
        }

        // start new delayed task to check that all activities are stopped
        handler.postDelayed(backgroundCheckRunnable = new Runnable() {
            public void run() {
                if (inForeground && paused) {
// if we're in the foreground and were paused after the last resumed, then we're in the background
                    inForeground = false;
                    Timber.tag(TAG).i("went background");
                    for (ForegroundListener l : listeners) {
                        // Each listener is wrapped so that one throwing listener is logged and the
                        // rest are still notified.
                        try {
                            l.onBackground();
                        } catch (Exception exc) {
                            Timber.tag(TAG).e("Listener threw exception!", exc);
                        }
                    }
                } else {
                    Timber.tag(TAG).i("still foreground");
                }
            }
        }, 500);
    }

    /**
     * wasBackground is true on the first resume of the process and after a background check has
     * fired; only then are listeners told, the API client rebuilt and the GPS state logged.
     */
    @Override
    public void onActivityResumed(Activity activity) {
// activity resumed so set flag to false
        paused = false;
        boolean wasBackground = !inForeground;
        inForeground = true;

        // remove our background check callback
        if (backgroundCheckRunnable != null) {
            handler.removeCallbacks(backgroundCheckRunnable);
        }

        // do we need to notify listeners we have come into the foreground
        if (wasBackground) {
            Timber.tag(TAG).i("went foreground");
            for (ForegroundListener l : listeners) {
                try {
                    l.onForeground();
                } catch (Exception exc) {
                    Timber.tag(TAG).e("Listener threw exception!", exc);
                }
            }

            // Stays an empty object when GPS is off and the activity matches none of the four
            // names; it is logged only when the resumed activity is a splash screen.
            JSONObject gpsSource = new JSONObject();
            if (SolleDorUtils.isGpsEnabled(appContext)) {
                connectApiClient();
                try {
                    gpsSource.put("Type", "Enabled");
                } catch (JSONException e) {
                    Timber.tag(TAG).e(e, e.getMessage());
                }
            } else {
                // getLocalClassName gives the class name relative to the package, and contains
                // matches any class whose name includes one of these substrings.
                if (activity.getLocalClassName().contains("SplashScreen") ||
                        activity.getLocalClassName().contains("CityActivity") ||
                        activity.getLocalClassName().contains("ExplorerActivity") ||
                        activity.getLocalClassName().contains("RouteActivity")) {

                    Toast t = Toast.makeText(appContext,
                            "Please turn on GPS. AudioTrail needs it to display nearby routes and play audio automatically.", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();

                    SolleDorUtils.openLocationSettings(appContext);

                    try {
                        gpsSource.put("Type", "Disabled");
                    } catch (JSONException e) {
                        Timber.tag(TAG).e(e, e.getMessage());
                    }

                }

            }

            if (activity.getLocalClassName().contains("SplashScreen")) {
                Amplitude.getInstance().logEvent("Location Services", gpsSource);
            }
        } else {
            Timber.tag(TAG).i("still foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Skipped while another activity is resumed, as for one left behind during in-app navigation.
        // Updates restart only on the next background-to-foreground transition.
        if (paused && apiClient != null) {
            if (apiClient.isConnected()) {
                stopLocationUpdates();
                apiClient.disconnect();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }


    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Reached after connect in connectApiClient and after a reconnect from onConnectionSuspended,
     * so updates are requested again each time.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();
    }

    /**
     * Failure is not handled, so no updates arrive until the next foreground transition builds a
     * new client.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stores each fix as the app's last known location, which DrawSurfaceView reads when
     * constructed, and posts a new CommentList on ApiClient.eventBus for subscribers.
     */
    @Override
    public void onLocationChanged(Location location) {
        Timber.tag(TAG).d("new location updated : " + location.toString());
        ((SolleDorApp) appContext).getAppState().setLastKnownLocation(location);
        ApiClient.eventBus.post(new CommentList());
    }

}
