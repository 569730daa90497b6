/*
 * Dispatches media, speed and location commands for the current route's tour locations as a
 * started service, selected by the intent's action string. onCreate installs a process-wide
 * uncaught exception handler and enters the foreground with a silent notification on Android O and
 * later. It then registers a VolumeObserver on system settings, which onDestroy unregisters before
 * resetting two route manager modes. onStartCommand marks the service started, enters the
 * foreground again and calls one handler per action. The handlers set the inherited suspended flag
 * and call inherited methods, and the ones that load audio always reread the locations from the
 * application's current route.
 */
package me.solledor.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import me.solledor.android.SolleDorApp;
import me.solledor.android.model.TourLocation;

import timber.log.Timber;

public class AppOverlayMusicPlayerService extends AppMusicPlaybackService {
    private static final String logTag = "AudioTour." + AppOverlayMusicPlayerService.class.getSimpleName();

    private List<TourLocation> locationList;
    private VolumeObserver volumeObserver;
    /**
     * Must match between channel creation and both notification builders, or the foreground
     * notification has no channel on O and later.
     */
    private String channelId = "vm_appoverlayplaybackservice_channel";

    /**
     * When the throwable does not meet that case, it goes to the handler that was the default
     * before installExceptionHandler ran; if there was none, it is dropped and the thread ends
     * without further handling.
     */
    private static void handleUncaughtException(Thread.UncaughtExceptionHandler defaultExceptionHandler,
                                                Thread thread, Throwable e) {
        // Log Android runtime errors and keep the looper running instead of crashing, on a thread
        // that has a looper to keep running.
        if (e instanceof AndroidRuntimeException && Looper.myLooper() != null) {
            Log.e("Error", "DefaultUncaughtExceptionHandler", e);
            Looper.loop();

        } else {
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, e);
            }
        }
    }

    /**
     * A missing mediaSpeed extra falls back to 1.0F before being passed to setPlaybackSpeed.
     */
    private void handleSpeed(Intent intent) {
        float speed = intent.getFloatExtra("mediaSpeed", 1.0F);
        setPlaybackSpeed(speed);
    }

    private void handleNext(Intent intent) {
        suspended = false;
        playNext();
    }

    /**
     * Pause is the only handler that sets suspended to true; next, play, previous, replay and
     * select clear it, while seek and speed leave it as it is.
     */
    private void handlePause(Intent intent) {
        suspended = true;
        pausePlayback();
    }

    private void handlePlay(Intent intent) {
        suspended = false;
        resumePlayback();
    }

    private void handlePrevious(Intent intent) {
        suspended = false;
        playPrevious();
    }

    /**
     * Always rereads the locations and reloads at the inherited currentIndex, so the current
     * position is applied to the route's present list.
     */
    private void handleReplay(Intent intent) {
        suspended = false;
        locationList = ((SolleDorApp) getApplicationContext()).getAppState().getCurrentRoute().getLocations();
        loadLocations(currentIndex, locationList);
    }

    private void handleSeek(Intent intent) {
        int mediaPosition = intent.getIntExtra("mediaPosition", -1);
        seekTo(mediaPosition);
    }

    /**
     * Only with reloadPlayer true: the index extra (0 when absent) is stored in the inherited
     * selectedIndex before the freshly read locations are loaded at that index.
     */
    private void handleSelect(Intent intent) {
        suspended = false;
        boolean reloadPlayer = intent.getBooleanExtra("reloadPlayer", false);
        if (reloadPlayer == true) {
            int index = intent.getIntExtra("index", 0);
            int duration = intent.getIntExtra("duration", 0);
            selectedIndex = index;
            locationList = ((SolleDorApp) getApplicationContext()).getAppState().getCurrentRoute().getLocations();
            loadLocations(index, locationList);
        }
    }

    /**
     * The previous default is captured before it is replaced, so the lambda can chain to it; the
     * new handler applies to every thread in the process, not only this service.
     */
    private void installExceptionHandler() {
        Handler handler = new Handler(Looper.getMainLooper());

        // DefaultUncaughtExceptionHandler
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            handleUncaughtException(defaultHandler, thread, ex);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first, so an uncaught exception from the rest of onCreate on this thread
        // already goes through it.
        installExceptionHandler();

        Timber.tag(logTag).i("Creating Play Service");

        // Same try/finally pattern as in onStartCommand: startForeground is attempted even if
        // channel creation throws. This notification is also marked with setNotificationSilent().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = new NotificationChannel(channelId, "Channel for app service", NotificationManager.IMPORTANCE_NONE);
                channel.setSound(null, null);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    startForeground(1, new NotificationCompat.Builder(this, channelId)
                            .setContentTitle("")
                            .setContentText("")
                            .setSilent(true)
                            .setNotificationSilent().build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // new Handler() binds to the looper of the thread running onCreate, so onChange is posted
        // there; notifyForDescendants set to true lets changes to any URI under Settings.System
        // reach the observer.
        volumeObserver = new VolumeObserver(this, new Handler());
        getApplicationContext().getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true,
                volumeObserver);
    }

    @Override
    public void onDestroy() {
        // The observer is unregistered first, so no settings change reaches it during teardown.
        // The route manager is then set back to continuous mode off and GPS auto-trigger on before
        // the superclass cleanup runs.
        getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);

        routeManager.setContinuousMode(false);
        routeManager.setGPSAutoTriggered(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every call before the null checks, so a null intent also marks the service as
        // started.
        started = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = new NotificationChannel(channelId, "Channel for app service", NotificationManager.IMPORTANCE_NONE);
                channel.setSound(null, null);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    startForeground(1, new NotificationCompat.Builder(this, channelId)
                            .setContentTitle("")
                            .setContentText("")
                            .setSilent(true).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A null intent or null action returns without dispatch, but only after the foreground
        // notification has been posted again.
        if (null == intent) {
            return Service.START_REDELIVER_INTENT;    // when android kills this service, this flag restart an new intent with a flag
        } else {
            //check the global intent action
            String action = intent.getAction();
            Timber.tag(logTag).i("%s action is %s", "[onStartCommand]:", action);

            if (null == action) {
                return Service.START_REDELIVER_INTENT;
            }
            //check the local intent action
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
                handleSelect(intent);

            } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SEEK")) {
                handleSeek(intent);

            } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SHOW")) {
                // nothing to do

            } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_HIDE")) {
                // nothing to do

            } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_UPDATE_LOCATION")) {
                startLocationUpdates();

            } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_STOP_UPDATE_LOCATION")) {
                // Stops updates before disconnecting, and only while the client is connected;
                // otherwise the action is ignored.
                if (apiClient.isConnected()) {
                    stopLocationUpdates();
                    apiClient.disconnect();
                }

            } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY_END_OF_TOUR")) {
                playEndOfTour();

            } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SPEED")) {
                handleSpeed(intent);

            } else {
                Timber.tag(logTag).e("%s UNKNOWN ACTION", "[onStartCommand]:");
            }
        }

        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Observer for changes under system settings. It reads the music stream volume once when
     * built, and both of its overrides only defer to ContentObserver.
     */
    class VolumeObserver extends ContentObserver {
        Context context;
        /**
         * Music stream volume read in the constructor; nothing here updates it afterwards.
         */
        int initialVolume;

        public VolumeObserver(Context context, Handler handler) {
            super(handler);
            this.context = context;
            AudioManager audio = (AudioManager) context
                    .getSystemService(AUDIO_SERVICE);
            initialVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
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
