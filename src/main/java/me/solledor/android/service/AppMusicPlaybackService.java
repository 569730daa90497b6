/*
 * Runs one MediaPlayer for narration and a second one for the lost warning, and shares its state
 * across every entry point: locations, currentIndex, playingIndex and prepared decide what each
 * request, fix or player callback does. onCreate must run first: it builds the player, starts
 * location services, registers on the event bus and starts a progress loop, all undone by
 * onDestroy. Each play request, whether from a subclass call, a location fix or continuous mode,
 * goes through playStop and prepareSource, which reset the player and prepare the next source
 * asynchronously. onPrepared starts it, and onCompletion and onError both end in finishStop, which
 * marks the stop and may start the next.
 */
package me.solledor.android.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import app.broadcast.ApiClient;
import app.util.AppPrefs;
import app.util.FileUtils2;
import app.util.SolleDorUtils;

import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.event.CommentList;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Narration engine of the outdoor player (AppOverlayMusicPlayerService drives it with its action
 * intents). It plays the current route's stops one at a time, from the downloaded file when there
 * is one and else from the clip URL, starts the stop whose trigger radius a location fix falls in,
 * plays the lost warning once when the user strays from every stop, and plays the farewell audio.
 * The screens follow it through the bus intents BROADCAST_MEDIA_ACQUIRING (1 preparing, 2 started
 * with mediaDuration, 3 reset, 4 failed), BROADCAST_MEDIA_PLAY_STATE (0 playing, 1 paused, 2
 * finished), BROADCAST_MEDIA_PROGRESS (mediaProgress in ms), BROADCAST_LOCATION_STATUS (index,
 * state 8 while playing) and BROADCAST_SELECT_LOCATION (index of the stop that comes next).
 */
public abstract class AppMusicPlaybackService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, android.location.LocationListener {

    private static final String TAG = "SolleDor." + AppMusicPlaybackService.class.getSimpleName();
    /**
     * Every bus intent's action is this prefix plus a BROADCAST_ name; receivers must match the
     * full string.
     */
    private static final String ACTION = "me.solledor.android.service.task.action.";
    /** Radius used for a stop whose own trigger radius is not set. */
    private static final int DEFAULT_TRIGGER_RADIUS = 21;
    /** Farther than this from every stop counts as lost. */
    private static final int LOST_DISTANCE = 200;
    /** Index of the farewell audio, which is not a stop. */
    private static final int FAREWELL_INDEX = -2;

    /** Set by a pause request; location fixes then start no stop. */
    protected boolean suspended = false;
    /** The stop being played, or -1. */
    protected int currentIndex = -1;
    /** The stop the user picked last. */
    protected int selectedIndex = -1;
    /**
     * Cleared in onDestroy and read in onConnected, which requests fused updates on connect only
     * while it is true.
     */
    protected boolean started = false;
    /**
     * The app-wide session taken from SolleDorApp in onCreate: current route, last fix, current
     * and next index, and the mode flags.
     */
    protected SessionState routeManager;
    protected GoogleApiClient apiClient;

    private MediaPlayer player;
    /**
     * Separate from player so the lost warning never resets a stop's narration; it is created on
     * first use and has no completion listener, so it never reaches finishStop.
     */
    private MediaPlayer cuePlayer;
    /**
     * True from onPrepared until the next reset, error or release; it guards every call that needs
     * a prepared player, such as seekTo, getCurrentPosition and setPlaybackParams.
     */
    private boolean prepared = false;
    /**
     * The index of the source handed to the player, which can be FAREWELL_INDEX, while
     * currentIndex only holds stops; every broadcast carries this value.
     */
    private int playingIndex = -1;
    /**
     * Never null: loadLocations replaces a null list with an empty one.
     */
    private List<TourLocation> locations = new ArrayList<>();
    /**
     * Set by loadLocations and playEndOfTour; used for the indoor check, the lost warning clip and
     * the download path.
     */
    private Tour route;
    private float speed = 1.0F;
    /**
     * Makes the warning play once per stray: cleared when a fix comes within LOST_DISTANCE of a
     * stop or a new list loads.
     */
    private boolean lostWarned = false;
    /**
     * True once at least one platform provider took a request, so stopLocationUpdates knows to
     * remove the listener and startPlatformUpdates does not register twice.
     */
    private boolean platformUpdates = false;
    private LocationRequest locationRequest;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms from onCreate until onDestroy removes it; it sends progress
     * only while playing, so a paused player sends nothing but the loop keeps running.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared && isPlaying()) {
                Intent intent = new Intent(ACTION + "BROADCAST_MEDIA_PROGRESS");
                intent.putExtra("mediaProgress", player.getCurrentPosition());
                intent.putExtra("index", playingIndex);
                post(intent);
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service is driven by start intents only.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast holds only while the application object is a SolleDorApp.
        routeManager = ((SolleDorApp) getApplicationContext()).getAppState();
        Float storedSpeed = AppPrefs.getPlayerSpeed();
        // A null, zero or negative stored speed keeps the default of 1.0.
        if (storedSpeed != null && storedSpeed > 0) {
            speed = storedSpeed;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        locationRequest = new LocationRequest();
        // A fix about every second, at high accuracy, so a walker is caught inside the 21 m
        // default trigger radius.
        locationRequest.setInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous; onConnected asks for fused updates later.
        apiClient.connect();

        // EventBus throws when the same subscriber registers twice, so it is checked first.
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this);
        }
        handler.post(progressTask);
    }

    @Override
    public void onDestroy() {
        // Removed first so the loop stops rescheduling itself before the player is released.
        handler.removeCallbacks(progressTask);
        stopLocationUpdates();
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        releasePlayer();
        if (cuePlayer != null) {
            cuePlayer.release();
            cuePlayer = null;
        }
        if (ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.unregister(this);
        }
        started = false;
        super.onDestroy();
    }

    // ------------------------------------------------------------------ playback requests

    /**
     * Takes a new stop list and plays the stop at index, unless playback is suspended, in which
     * case the stop is only selected.
     */
    protected void loadLocations(int index, List<TourLocation> newLocations) {
        // The stop list always belongs to the session's current route, which also becomes the
        // monitored route.
        route = routeManager.getCurrentRoute();
        routeManager.setMonitoredRoute(route);
        locations = newLocations != null ? newLocations : new ArrayList<TourLocation>();
        lostWarned = false;
        // An out-of-range index keeps the new list but selects and plays nothing; for example
        // index 5 in a five-stop list.
        if (index < 0 || index >= locations.size()) {
            Timber.tag(TAG).d("no stop at %d of %d", index, locations.size());
            return;
        }
        selectedIndex = index;
        // While suspended the stop is only queued: currentIndex is set and the player left
        // unprepared, so a later resumePlayback plays this stop.
        if (suspended) {
            resetPlayer();
            currentIndex = index;
            return;
        }
        playStop(index);
    }

    protected void playNext() {
        if (locations.isEmpty()) {
            return;
        }
        // At the last stop nothing happens; with currentIndex -1 this plays stop 0.
        if (currentIndex >= locations.size() - 1) {
            return;
        }
        playStop(currentIndex + 1);
    }

    protected void playPrevious() {
        if (locations.isEmpty()) {
            return;
        }
        // Past 3 s "previous" starts the current stop again.
        if (prepared && player.getCurrentPosition() >= 3000 && currentIndex >= 0) {
            player.seekTo(0);
            resumePlayback();
            return;
        }
        // Before 3 s it steps back; for example stop 2 at 2 s plays stop 1, and stop 0 at 2 s
        // plays stop 0 again through the max.
        playStop(Math.max(currentIndex - 1, 0));
    }

    protected void pausePlayback() {
        if (prepared && isPlaying()) {
            player.pause();
        }
        // State 1 is sent even when nothing was playing, so the screens always show paused.
        broadcastPlayState(1);
    }

    protected void resumePlayback() {
        if (prepared) {
            if (!isPlaying()) {
                player.start();
                // The stored speed is applied after each start.
                applySpeed();
            }
            broadcastPlayState(0);
            broadcastLocationStatus();
        } else if (!locations.isEmpty()) {
            // Nothing prepared, after a reset or an error: it plays currentIndex, else the
            // selected stop, else stop 0 when both are -1.
            playStop(currentIndex >= 0 ? currentIndex : Math.max(selectedIndex, 0));
        }
    }

    protected void seekTo(int position) {
        // A negative position or an unprepared player is ignored; positions are in milliseconds.
        if (position < 0 || !prepared) {
            return;
        }
        player.seekTo(position);
    }

    protected void setPlaybackSpeed(float newSpeed) {
        if (newSpeed <= 0) {
            return;
        }
        // Stored even when nothing is prepared, so the next started source uses it.
        speed = newSpeed;
        applySpeed();
    }

    /** Plays the route's farewell audio; the end-of-tour screen shows its progress. */
    protected void playEndOfTour() {
        Tour tour = routeManager.getCurrentRoute();
        if (tour == null || tour.getFarewellAudio() == null) {
            // With no farewell audio it reports state 2 (finished) at once and plays nothing.
            broadcastPlayState(2);
            return;
        }
        route = tour;
        String clipUrl = tour.getFarewellAudio().getClipUrl();
        // FAREWELL_INDEX is outside locations, so onPrepared marks no stop and finishStop only
        // sends state 2, with no next stop and no continuous play.
        prepareSource(FAREWELL_INDEX, tour.getFarewellAudio().getId(), clipUrl);
    }

    // ------------------------------------------------------------------ location

    protected void startLocationUpdates() {
        // Without fine or coarse permission neither the fused nor the platform source is started.
        if (!hasLocationPermission()) {
            Timber.tag(TAG).d("no location permission: no updates");
            return;
        }
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        } else if (!apiClient.isConnecting()) {
            apiClient.connect();
        }
        // Platform providers run alongside the fused one, so fixes from both sources reach
        // checkLocation.
        startPlatformUpdates();
    }

    protected void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        if (platformUpdates) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates((android.location.LocationListener) this);
            platformUpdates = false;
        }
    }

    /** Play services may be missing: the platform's GPS and network providers feed fixes too. */
    private void startPlatformUpdates() {
        if (platformUpdates || !hasLocationPermission()) {
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Each provider is asked separately, every 1000 ms with no minimum distance; one that
        // throws is logged and the other is still tried, and platformUpdates turns true if either
        // succeeds.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                manager.requestLocationUpdates(provider, 1000L, 0F,
                        (android.location.LocationListener) this, Looper.getMainLooper());
                platformUpdates = true;
            } catch (RuntimeException e) {
                Timber.tag(TAG).d("provider %s: %s", provider, e.getMessage());
            }
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (started && hasLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Timber.tag(TAG).d("play services location unavailable: %s", result);
    }

    /** The screens post CommentList after they store a new fix in the session. */
    @Subscribe
    public void onLocationUpdated(CommentList event) {
        // Reads the fix stored in the session, not the event's content.
        Location location = routeManager.getLastKnownLocation();
        if (location != null) {
            checkLocation(location);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // The fix is stored first so screens reading the session see the same fix that is checked.
        routeManager.setLastKnownLocation(location);
        checkLocation(location);
    }

    /**
     * Starts the nearest stop whose trigger radius holds the fix, unless it is already playing or
     * was played; far from every stop the lost warning plays once.
     */
    private void checkLocation(Location location) {
        // An empty list, no route, an indoor route or auto-trigger off skips both stop triggering
        // and the lost warning.
        if (locations.isEmpty() || route == null || route.isIndoor() || !routeManager.isGPSAutoTriggered()) {
            return;
        }
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        int inRadius = -1;
        float inRadiusDistance = Float.MAX_VALUE;
        for (int i = 0; i < locations.size(); i++) {
            TourLocation stop = locations.get(i);
            float distance = location.distanceTo(stop.getMapLocation());
            // A radius below 1 uses 21 m; for example a stop 15 m away with radius 0 is inside,
            // while one 30 m away with radius 0 is not.
            int radius = stop.getGpsTriggerRadius() < 1 ? DEFAULT_TRIGGER_RADIUS : stop.getGpsTriggerRadius();
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
            // Among stops whose radius holds the fix the closest wins: stops at 15 m and 30 m that
            // both hold it give the 15 m stop.
            if (distance <= radius && distance < inRadiusDistance) {
                inRadius = i;
                inRadiusDistance = distance;
            }
        }
        // Lost only when even the nearest stop is over 200 m; any closer fix clears the flag so
        // the next stray warns again.
        if (nearest >= 0 && nearestDistance > LOST_DISTANCE) {
            warnLost();
        } else {
            lostWarned = false;
        }
        // The lost check above runs even while suspended, but no stop starts then.
        if (inRadius < 0 || suspended) {
            return;
        }
        boolean busy = prepared && isPlaying();
        // The same stop still preparing or playing is left alone, so repeated fixes inside its
        // radius do not restart it.
        if (inRadius == playingIndex && (busy || !prepared)) {
            return;
        }
        // Another stop's narration is never cut off, and a stop with play status 2 (played, or
        // failed) is not triggered again.
        if (busy || locations.get(inRadius).getPlayStatus() == 2) {
            return;
        }
        playStop(inRadius);
    }

    private void warnLost() {
        if (lostWarned || !AppPrefs.isLostWarningEnabled() || route.getLostWarning() == null
                || TextUtils.isEmpty(route.getLostWarning().getClipUrl())) {
            return;
        }
        // No warning over narration; lostWarned stays false, so a later fix can still warn.
        if (prepared && isPlaying()) {
            return;
        }
        // Set before preparing, so a clip that then fails still counts as warned.
        lostWarned = true;
        try {
            if (cuePlayer == null) {
                cuePlayer = new MediaPlayer();
            } else {
                cuePlayer.reset();
            }
            cuePlayer.setDataSource(localOrRemote(route.getLostWarning().getId(), route.getLostWarning().getClipUrl()));
            // Starts as soon as it is prepared; it uses the same local-file-or-URL choice as the
            // stops.
            cuePlayer.setOnPreparedListener(MediaPlayer::start);
            cuePlayer.prepareAsync();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "lost warning");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    // ------------------------------------------------------------------ player

    private void playStop(int index) {
        if (index < 0 || index >= locations.size()) {
            return;
        }
        TourLocation stop = locations.get(index);
        // currentIndex and the session are updated before preparing, even if the clip then fails.
        currentIndex = index;
        routeManager.setCurrentLocation(stop);
        routeManager.setCurrentPlayingIndex(index);
        prepareSource(index, stop.getId(), stop.getClipUrl());
    }

    /** A stop without an audio file counts as played at once, so the tour can go on. */
    private void prepareSource(int index, String id, String clipUrl) {
        resetPlayer();
        // Set before any broadcast so each one carries the new index.
        playingIndex = index;
        // An empty URL is reported as failed (4) and then handled like a finished clip, so
        // continuous mode goes on.
        if (TextUtils.isEmpty(clipUrl)) {
            Timber.tag(TAG).d("stop %d has no audio file", index);
            broadcastAcquiring(4, 0);
            finishStop();
            return;
        }
        broadcastAcquiring(1, 0);
        try {
            String source = localOrRemote(id, clipUrl);
            // A local path is opened and its descriptor handed over; closing the stream right
            // after setDataSource is allowed because the player keeps its own copy of the
            // descriptor.
            if (source.startsWith("/")) {
                try (FileInputStream stream = new FileInputStream(source)) {
                    player.setDataSource(stream.getFD());
                }
            } else {
                player.setDataSource(source);
            }
            // The result arrives in onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "cannot play %s", clipUrl);
            broadcastAcquiring(4, 0);
            finishStop();
        }
    }

    /** The downloaded file's path when it is there, else the URL. */
    private String localOrRemote(String id, String clipUrl) {
        // Without a route id the URL is streamed.
        if (route == null || route.getId() == null) {
            return clipUrl;
        }
        String fileName = FileUtils2.buildFileName(id, clipUrl);
        // Only a route whose flag is exactly FALSE uses the name taken from the URL; null counts
        // as the new naming.
        if (Boolean.FALSE.equals(route.getNewDownloadMethod())) {
            fileName = FileUtils2.getFileNameFromUrl(clipUrl);
        }
        String path = SolleDorUtils.buildFilePath(fileName, this, route.getId(), clipUrl);
        // The local path is used only if the file exists; otherwise the URL is streamed.
        return path != null && SolleDorUtils.existsOnExternalStorage(path) ? path : clipUrl;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        broadcastAcquiring(2, mp.getDuration());
        // While suspended the source stays prepared but not started, and state 1 (paused) is sent;
        // resumePlayback starts it later.
        if (suspended) {
            broadcastPlayState(1);
            return;
        }
        mp.start();
        applySpeed();
        // Play status 1 marks the stop as playing; the farewell index is skipped by the range
        // check.
        if (playingIndex >= 0 && playingIndex < locations.size()) {
            locations.get(playingIndex).setPlayStatus(1);
        }
        broadcastPlayState(0);
        broadcastLocationStatus();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishStop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.tag(TAG).e("media error %d/%d", what, extra);
        prepared = false;
        broadcastAcquiring(4, 0);
        finishStop();
        // Returning true marks the error as handled, so the completion listener is not called too
        // and finishStop runs once.
        return true;
    }

    /** Marks the stop played, names the next one, and goes on by itself in continuous mode. */
    private void finishStop() {
        // State 2 is sent for every source, the farewell audio included, before any range check.
        broadcastPlayState(2);
        if (playingIndex < 0 || playingIndex >= locations.size()) {
            return;
        }
        locations.get(playingIndex).setPlayStatus(2);
        int next = playingIndex + 1;
        // The next index is stored even past the end: finishing stop 4 of 5 stores 5, sends no
        // selection and plays nothing more.
        routeManager.setNextPlayIndex(next);
        if (next < locations.size()) {
            Intent select = new Intent(ACTION + "BROADCAST_SELECT_LOCATION");
            select.putExtra("index", next);
            post(select);
            // Continuous when the session flag is set or the playing type is "Continuous" in any
            // letter case.
            boolean continuous = routeManager.isContinuousMode()
                    || "Continuous".equalsIgnoreCase(routeManager.getPlayingType());
            if (continuous && !suspended) {
                playStop(next);
            }
        }
    }

    private void resetPlayer() {
        if (player == null) {
            return;
        }
        // State 3 is sent only when a source had been prepared.
        if (prepared) {
            broadcastAcquiring(3, 0);
        }
        prepared = false;
        // reset returns the player to the idle state, so a new data source can be set.
        player.reset();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private boolean isPlaying() {
        try {
            // MediaPlayer.isPlaying throws IllegalStateException in some states; that is read as
            // not playing.
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void applySpeed() {
        if (!prepared) {
            return;
        }
        try {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (RuntimeException e) {
            Timber.tag(TAG).d("speed %s not applied: %s", speed, e.getMessage());
        }
    }

    // ------------------------------------------------------------------ bus

    private void broadcastAcquiring(int state, int duration) {
        Intent intent = new Intent(ACTION + "BROADCAST_MEDIA_ACQUIRING");
        intent.putExtra("mediaAcquisitionState", state);
        intent.putExtra("mediaDuration", duration);
        intent.putExtra("index", playingIndex);
        post(intent);
    }

    private void broadcastPlayState(int state) {
        Intent intent = new Intent(ACTION + "BROADCAST_MEDIA_PLAY_STATE");
        intent.putExtra("mediaPlayState", state);
        intent.putExtra("index", playingIndex);
        post(intent);
    }

    private void broadcastLocationStatus() {
        if (playingIndex < 0) {
            return;
        }
        Intent intent = new Intent(ACTION + "BROADCAST_LOCATION_STATUS");
        intent.putExtra("index", playingIndex);
        intent.putExtra("state", 8);
        post(intent);
    }

    private void post(Intent intent) {
        // These intents travel on the app's EventBus as event objects, not as system broadcasts;
        // subscribers take Intent events.
        ApiClient.eventBus.post(intent);
    }
}
