/*
 * Plays a tour's indoor entries one at a time through a single MediaPlayer and reports each step
 * as an Intent posted on ApiClient.eventBus. The subclass's requests (loadTracks, play, playNext,
 * playPrevious, playEndOfTour) and location fixes all lead to prepareSource, which resets the
 * player and loads a local file or the clip URL. onPrepared then starts playback, and onCompletion
 * or onError end in finishTrack, which marks the entry played and stores the next index in the
 * session. The prepared flag guards every call that needs a loaded player, and playingIndex labels
 * each broadcast.
 */
package me.solledor.android.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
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
import me.solledor.android.model.SectionLabel;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

import timber.log.Timber;

/**
 * Narration engine of the indoor player (IndoorOverlayMusicPlayerService drives it with its action
 * intents). It plays the tour's indoor entries (chapters and their locations) one at a time, from
 * the downloaded file when there is one and else from the clip URL; entries without audio count as
 * played at once. Besides the media intents the outdoor engine sends, it reports each new track
 * (BROADCAST_MEDIA_PLAY_NEW_TRACK, BROADCAST_MEDIA_IMAGE_SHOW_NEW), buffering
 * (BROADCAST_MEDIA_BUFFERING), whether a track was started by a location fix
 * (BROADCAST_GPS_LOCATION) and the end of pocket mode when it stops (BROADCAST_POCKET_MODE_STATE).
 */
public abstract class IndoorMusicPlaybackService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "SolleDor." + IndoorMusicPlaybackService.class.getSimpleName();
    private static final String ACTION = "me.solledor.android.service.task.action.";
    /**
     * Metres, used when an entry's own trigger radius is below 1; Location.distanceTo also
     * measures in metres.
     */
    private static final int DEFAULT_TRIGGER_RADIUS = 21;
    /**
     * Index given to the farewell clip; being outside the track list, it makes onPrepared skip the
     * new-track broadcasts and finishTrack skip marking an entry.
     */
    private static final int FAREWELL_INDEX = -2;

    /** Set by a pause request; location fixes then start nothing. */
    protected boolean userPaused = false;
    /** The track being played. */
    protected int startIndex = 0;
    /** The track the user picked last. */
    protected int firstIndex = 0;
    protected boolean serviceStarted = false;
    protected GoogleApiClient locationClient;

    private SessionState session;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset or error; play, seekTo, playPrevious and
     * applySpeed all check it before touching the player.
     */
    private boolean prepared = false;
    /**
     * Index the broadcasts carry: -1 before any track, FAREWELL_INDEX for the farewell clip,
     * otherwise a position in tracks. Unlike startIndex it is also set for the farewell.
     */
    private int playingIndex = -1;
    private List<SectionLabel> tracks = new ArrayList<>();
    private Tour tour;
    private float speed = 1.0F;
    private LocationRequest locationRequest;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posts the position in milliseconds once a second while a prepared track plays; it reposts
     * itself every time, even when nothing plays, until onDestroy removes it.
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
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = ((SolleDorApp) getApplicationContext()).getAppState();
        // A stored speed that is null, zero or negative leaves the default of 1.0.
        Float storedSpeed = AppPrefs.getPlayerSpeed();
        if (storedSpeed != null && storedSpeed > 0) {
            speed = storedSpeed;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);

        // Asks for high-accuracy fixes about every second. The client connects now, but
        // onConnected requests updates only once serviceStarted is true; otherwise they wait for
        // startLocationUpdates.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        locationClient.connect();
        handler.post(progressTask);
    }

    @Override
    public void onDestroy() {
        // Updates are removed before the disconnect because stopLocationUpdates does nothing once
        // the client is no longer connected.
        handler.removeCallbacks(progressTask);
        stopLocationUpdates();
        if (locationClient.isConnected()) {
            locationClient.disconnect();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // Listeners are told pocket mode is over whenever the service is destroyed.
        Intent pocket = new Intent(ACTION + "BROADCAST_POCKET_MODE_STATE");
        pocket.putExtra("pocket_mode", false);
        post(pocket);
        serviceStarted = false;
        super.onDestroy();
    }

    // ------------------------------------------------------------------ playback requests

    protected void loadTracks(int index, List<SectionLabel> newTracks) {
        // Replaces the route and list even when the index is out of range, so later play calls and
        // fixes use the new list. While paused, the picked index is only remembered in startIndex,
        // so the next play() loads it.
        tour = session.getCurrentRoute();
        tracks = newTracks != null ? newTracks : new ArrayList<SectionLabel>();
        if (index < 0 || index >= tracks.size()) {
            Timber.tag(TAG).d("no track at %d of %d", index, tracks.size());
            return;
        }
        firstIndex = index;
        if (userPaused) {
            startIndex = index;
            return;
        }
        playTrack(index, false);
    }

    protected void play() {
        // Resumes a prepared track, reapplying the speed after start; with nothing prepared it
        // loads startIndex instead, which is how play works after loadTracks during a pause.
        if (prepared) {
            if (!isPlaying()) {
                player.start();
                applySpeed();
            }
            broadcastPlayState(0);
        } else if (!tracks.isEmpty()) {
            playTrack(startIndex, false);
        }
    }

    protected void pause() {
        if (prepared && isPlaying()) {
            player.pause();
        }
        // State 1 is broadcast even when nothing was playing.
        broadcastPlayState(1);
    }

    protected void playNext() {
        // Does nothing on the last entry: with 4 tracks and startIndex 3, the call is ignored.
        if (startIndex < tracks.size() - 1) {
            playTrack(startIndex + 1, false);
        }
    }

    protected void playPrevious() {
        if (tracks.isEmpty()) {
            return;
        }
        // Past three seconds the same track restarts; before that it steps back one entry, clamped
        // at 0. Example: at 5000 ms track 2 restarts; at 1200 ms track 1 loads; on track 0 at 1200
        // ms track 0 loads again.
        if (prepared && player.getCurrentPosition() >= 3000) {
            player.seekTo(0);
            play();
            return;
        }
        playTrack(Math.max(startIndex - 1, 0), false);
    }

    protected void seekTo(int position) {
        // Negative positions, and seeks made before onPrepared, are dropped rather than queued.
        if (position >= 0 && prepared) {
            player.seekTo(position);
        }
    }

    protected void setPlaybackSpeed(float newSpeed) {
        if (newSpeed <= 0) {
            return;
        }
        // The speed is stored even when no player is prepared; onPrepared and play apply it to
        // later tracks.
        speed = newSpeed;
        applySpeed();
    }

    protected void playEndOfTour() {
        Tour current = session.getCurrentRoute();
        // Without a route or a farewell clip it broadcasts state 2, as if the farewell had ended.
        if (current == null || current.getFarewellAudio() == null) {
            broadcastPlayState(2);
            return;
        }
        tour = current;
        // Goes straight to prepareSource, so startIndex and the session's playing index still
        // point at the last entry.
        prepareSource(FAREWELL_INDEX, current.getFarewellAudio().getId(), current.getFarewellAudio().getClipUrl());
    }

    // ------------------------------------------------------------------ location

    protected void startLocationUpdates() {
        // Without either fine or coarse permission nothing is requested; onConnected checks the
        // same.
        if (!hasLocationPermission()) {
            Timber.tag(TAG).d("no location permission: no updates");
            return;
        }
        // A client that is neither connected nor connecting reconnects; onConnected then requests
        // the updates if serviceStarted is set.
        if (locationClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
        } else if (!locationClient.isConnecting()) {
            locationClient.connect();
        }
    }

    protected void stopLocationUpdates() {
        if (locationClient != null && locationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, this);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (serviceStarted && hasLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Timber.tag(TAG).d("play services location unavailable: %s", result);
    }

    /** Starts the unplayed track whose trigger radius holds the fix, if nothing is playing. */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        session.setLastKnownLocation(location);
        // Every fix is stored in the session, but none starts a track while paused, with no
        // tracks, with auto-triggering off or while a track plays, so a fix never cuts into a
        // running clip.
        if (userPaused || tracks.isEmpty() || !session.isGPSAutoTriggered() || (prepared && isPlaying())) {
            return;
        }
        for (int i = 0; i < tracks.size(); i++) {
            SectionLabel track = tracks.get(i);
            // An entry at 0,0 is treated as having no position, and an entry with status 2
            // (finished) is never triggered again.
            if ((track.getLatitude() == 0 && track.getLongitude() == 0) || track.getPlayStatus() == 2) {
                continue;
            }
            int radius = track.getGpsTriggerRadius() < 1 ? DEFAULT_TRIGGER_RADIUS : track.getGpsTriggerRadius();
            // The first match in list order wins. Example: a fix 15 m from entry 3 (radius 0, so
            // 21) and 10 m from entry 5 starts entry 3.
            if (location.distanceTo(track.getMapLocation()) <= radius) {
                playTrack(i, true);
                return;
            }
        }
    }

    // ------------------------------------------------------------------ player

    private void playTrack(int index, boolean byGps) {
        if (index < 0 || index >= tracks.size()) {
            return;
        }
        // startIndex and the session follow the request before loading, so a failed load still
        // counts as this entry for next and previous.
        startIndex = index;
        session.setCurrentPlayingIndex(index);
        Intent gps = new Intent(ACTION + "BROADCAST_GPS_LOCATION");
        // Reports true for a manual pick too, whenever auto-triggering is on.
        gps.putExtra("mediaGps", byGps || session.isGPSAutoTriggered());
        post(gps);
        SectionLabel track = tracks.get(index);
        prepareSource(index, track.getId(), track.getClipUrl());
    }

    private void prepareSource(int index, String id, String clipUrl) {
        // State 3 tells listeners that a loaded track is being dropped for a new one.
        if (prepared) {
            broadcastAcquiring(3, 0);
        }
        prepared = false;
        player.reset();
        playingIndex = index;
        // An entry with no clip URL is finished at once, so it counts as played and state 2 lets
        // the screen move on.
        if (TextUtils.isEmpty(clipUrl)) {
            Timber.tag(TAG).d("track %d has no audio file", index);
            finishTrack();
            return;
        }
        broadcastAcquiring(1, 0);
        try {
            String source = localOrRemote(id, clipUrl);
            // localOrRemote returns either the clip URL or a file path; a leading slash marks a
            // file, which is handed to the player as a descriptor before the stream is closed.
            if (source.startsWith("/")) {
                FileInputStream stream = new FileInputStream(source);
                try {
                    player.setDataSource(stream.getFD());
                } finally {
                    stream.close();
                }
            } else {
                player.setDataSource(source);
            }
            // Preparation runs asynchronously; the flow continues in onPrepared or onError.
            player.prepareAsync();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "cannot play %s", clipUrl);
            // Any failure to set the source reports state 4 and finishes the entry, so playback
            // does not stall on it.
            broadcastAcquiring(4, 0);
            finishTrack();
        }
    }

    private String localOrRemote(String id, String clipUrl) {
        // Without a route id there is no folder to look in, so the URL is streamed.
        if (tour == null || tour.getId() == null) {
            return clipUrl;
        }
        String fileName = FileUtils2.buildFileName(id, clipUrl);
        // Only an explicit FALSE switches to the name taken from the URL; null keeps the id-based
        // name.
        if (Boolean.FALSE.equals(tour.getNewDownloadMethod())) {
            fileName = FileUtils2.getFileNameFromUrl(clipUrl);
        }
        String path = SolleDorUtils.buildFilePath(fileName, this, tour.getId(), clipUrl);
        // Playback falls back to streaming when the path cannot be built or the file is not on
        // external storage.
        return path != null && SolleDorUtils.existsOnExternalStorage(path) ? path : clipUrl;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The duration is sent with state 2 before the pause check, so listeners know the length
        // even when playback waits.
        broadcastAcquiring(2, mp.getDuration());
        // While paused, the track stays prepared but unstarted, so a later play() only has to call
        // start.
        if (userPaused) {
            broadcastPlayState(1);
            return;
        }
        mp.start();
        applySpeed();
        // Skipped for the farewell clip because its index is negative. Status 1 marks the entry as
        // started.
        if (playingIndex >= 0) {
            tracks.get(playingIndex).setPlayStatus(1);
            Intent newTrack = new Intent(ACTION + "BROADCAST_MEDIA_PLAY_NEW_TRACK");
            newTrack.putExtra("index", playingIndex);
            post(newTrack);
            Intent image = new Intent(ACTION + "BROADCAST_MEDIA_IMAGE_SHOW_NEW");
            image.putExtra("mediaPlayState", 0);
            image.putExtra("index", playingIndex);
            post(image);
            Intent status = new Intent(ACTION + "BROADCAST_LOCATION_STATUS");
            status.putExtra("index", playingIndex);
            status.putExtra("state", 8);
            post(status);
        }
        broadcastPlayState(0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.tag(TAG).e("media error %d/%d", what, extra);
        // Clearing prepared keeps seekTo, play and applySpeed off the failed player. Returning
        // true means MediaPlayer does not also call onCompletion, so finishTrack runs only once.
        prepared = false;
        broadcastAcquiring(4, 0);
        finishTrack();
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Intent intent = new Intent(ACTION + "BROADCAST_MEDIA_BUFFERING");
        intent.putExtra("mediaBufferedPercent", percent);
        post(intent);
    }

    /** Marks the track played; the screen decides what comes next (it skips duration entries). */
    private void finishTrack() {
        // Skips the farewell clip and out-of-range indices. The next index is playingIndex + 1
        // even past the end: 5 after entry 4 of a 5-entry list.
        if (playingIndex >= 0 && playingIndex < tracks.size()) {
            tracks.get(playingIndex).setPlayStatus(2);
            session.setNextPlayIndex(playingIndex + 1);
        }
        broadcastPlayState(2);
    }

    private boolean isPlaying() {
        try {
            // An IllegalStateException from the player counts as not playing.
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    private void applySpeed() {
        // Speed is set only on a prepared player. A value the player rejects is only logged, and
        // the field still holds it for later tracks.
        if (!prepared) {
            return;
        }
        try {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        } catch (RuntimeException e) {
            Timber.tag(TAG).d("speed %s not applied: %s", speed, e.getMessage());
        }
    }

    private void broadcastAcquiring(int state, int duration) {
        Intent intent = new Intent(ACTION + "BROADCAST_MEDIA_ACQUIRING");
        intent.putExtra("mediaAcquisitionState", state);
        intent.putExtra("mediaDuration", duration);
        // Every acquiring and play-state event carries playingIndex, so listeners can match it to
        // an entry.
        intent.putExtra("index", playingIndex);
        post(intent);
    }

    private void broadcastPlayState(int state) {
        Intent intent = new Intent(ACTION + "BROADCAST_MEDIA_PLAY_STATE");
        intent.putExtra("mediaPlayState", state);
        intent.putExtra("index", playingIndex);
        post(intent);
    }

    private void post(Intent intent) {
        ApiClient.eventBus.post(intent);
    }
}
