/*
 * Extends IndoorMusicPlaybackService and maps each start-command action onto the inherited player:
 * play, pause, previous, next, seek, speed, replay, track selection, end-of-tour playback, and
 * starting or stopping location updates. The pause action sets the inherited userPaused flag to
 * true, while play, next, previous, replay and select set it to false. Replay and select reload
 * the track list from the current route in the SolleDorApp app state before calling loadTracks.
 * onCreate registers a settings observer, and onDestroy unregisters it and resets two app-state
 * flags. On API 26 and up, both entry points create a silent channel and call startForeground.
 */
package me.solledor.android.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.util.List;

import app.broadcast.AndroidCompat;

import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SectionLabel;

import timber.log.Timber;

public class IndoorOverlayMusicPlayerService extends IndoorMusicPlaybackService {

    private static final String TAG = "SolleDor." + IndoorOverlayMusicPlayerService.class.getSimpleName();
    /**
     * Registered for Settings.System changes in onCreate and removed in onDestroy.
     */
    private VolumeObserver volumeObserver;
    /**
     * Holds the list most recently passed to loadTracks. Replay and a reloading select each
     * replace it.
     */
    private List<SectionLabel> trackList;
    /**
     * Used for both the channel and the foreground notification built against it.
     */
    private String channelId = "vm_appoverlayplaybackservice_channel";

    // HANDLER METHODS ///

    private void handleSetSpeed( Intent intent ) {

        // Falls back to 1.0f, normal speed, when the intent carries no speed.
        float speed =  intent.getFloatExtra("mediaSpeed", 1.0f);
        setPlaybackSpeed(speed);

    }

    private void handleNext( Intent intent ) {
        userPaused = false;
        playNext();
    }

    private void handlePause( Intent intent ) {
        userPaused = true;
        pause();
    }

    private void handlePlay( Intent intent ) {
        userPaused = false;
        play();
    }

    private void handlePrevious( Intent intent ) {
        userPaused = false;
        playPrevious();
    }

    private void handleReplay( Intent intent ) {
        userPaused = false;
        // Reloads the current route's indoor locations from app state before loading. This needs
        // the application context to be a SolleDorApp and a current route to be set.
        trackList = ((SolleDorApp) getApplicationContext()).getAppState().getCurrentRoute().getIndoorLocations();
        // Replay restarts from the inherited startIndex, while select takes its start index from
        // the intent.
        loadTracks(startIndex, trackList);
    }


    private void handleSeek( Intent intent ) {
        // An intent without a position passes -1 to seekTo.
        int value = intent.getIntExtra("mediaPosition", -1);
        seekTo(value);
    }

    private void handleSelectTrack( Intent intent )
    {
        System.out.println("-------onSelectTrack---------------");
        userPaused = false;
        // Unless reloadPlayer is true, select only clears userPaused and loads nothing.
        boolean reloadPlayer  = intent.getBooleanExtra("reloadPlayer", false);
        if(reloadPlayer) {
            // Defaults to 0, the first track, and is kept in the inherited firstIndex.
            firstIndex = intent.getIntExtra("index", 0);
            System.out.println("-------onSelectTrack-----------firstIndex----"+firstIndex);
            trackList = ((SolleDorApp) getApplicationContext()).getAppState().getCurrentRoute().getIndoorLocations();
            loadTracks(firstIndex, trackList);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.tag(TAG).i("Creating Play Service");
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                AndroidCompat.prepareNotificationChannel();
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel for app service",
                        NotificationManager.IMPORTANCE_NONE);

                channel.setSound(null, null);


                NotificationManager manager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // The onCreate notification adds setNotificationSilent, but the one built in
                    // onStartCommand does not.
                    startForeground(1, new NotificationCompat.Builder(this, channelId).setContentTitle("")
                            .setContentText("").setSilent(true).setNotificationSilent().build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Handler() binds to the looper of the thread running onCreate, the main thread, so
        // onChange is delivered there.
        volumeObserver = new VolumeObserver(this, new Handler());
        // With notifyForDescendants set to true, a change under any URI below Settings.System
        // reaches the observer.
        getApplicationContext().getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    @Override
    public void onDestroy() {
        // The observer was registered on the application's content resolver, which outlives the
        // service, so it has to be removed here.
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
        ((SolleDorApp) getApplicationContext()).getAppState().setContinuousMode(false);
        ((SolleDorApp) getApplicationContext()).getAppState().setGPSAutoTriggered(true);
        super.onDestroy();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before any check, so it is true even for a null intent or a null action.
        serviceStarted =true;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                AndroidCompat.prepareNotificationChannel();
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel for app service",
                        NotificationManager.IMPORTANCE_NONE);

                channel.setSound(null, null);


                NotificationManager manager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    startForeground(1, new NotificationCompat.Builder(this, channelId).setContentTitle("")
                            .setContentText("").setSilent(true).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // START_REDELIVER_INTENT makes the system resend the last intent if the process is killed.
        if (intent == null) {
            return Service.START_REDELIVER_INTENT;
        }

        String action = intent.getAction();
        Timber.tag(TAG).i("%s action is %s", "[onStartCommand]:", action);

        if (action == null) {
            return Service.START_REDELIVER_INTENT;
        }

        if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY")) {
            handlePlay(intent);
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_REPLAY")) {
            handleReplay(intent);
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PAUSE")) {
            handlePause(intent);
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PREVIOUS")) {
            handlePrevious(intent);
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_NEXT")) {
            handleNext(intent);
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SELECT")) {
            handleSelectTrack(intent);
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SEEK")) {
            handleSeek(intent);
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SHOW")) {
           //DO NOTHING
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_HIDE")) {
            //DO NOTHING
        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_UPDATE_LOCATION")) {
            startLocationUpdates();

        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_STOP_UPDATE_LOCATION")) {
            // The stop request is ignored when the inherited locationClient is not connected.
            if(locationClient.isConnected()){
                stopLocationUpdates();
                locationClient.disconnect();
            }

        }
        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY_END_OF_TOUR")) {

            playEndOfTour();

        } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SPEED")) {

            handleSetSpeed(intent);

        } else {
            // Unknown actions are only logged, and the method still returns START_REDELIVER_INTENT
            // below.
            Timber.tag(TAG).e("%s UNKNOWN ACTION", "[onStartCommand]:");
        }

        // Every path returns START_REDELIVER_INTENT, so after a process kill the last action is
        // replayed.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Inner class, so it holds a reference to the service as well as the context passed in.
     */
    class VolumeObserver extends ContentObserver {
        int previousVolume;
        Context context;

        public VolumeObserver(Context c, Handler handler) {
            super(handler);
            context = c;

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Read once at construction. onChange never updates it.
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

        }
    }

}
