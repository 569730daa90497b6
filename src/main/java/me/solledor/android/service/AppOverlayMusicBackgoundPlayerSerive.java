/*
 * Dispatches media and location commands for the music of the current route as a started service,
 * selected by the intent's action string. onStartCommand first puts the service in the foreground
 * with a silent notification on Android O and later, then calls one small handler per action. Each
 * playback handler sets the inherited suspended flag (true only for pause) and forwards to an
 * inherited playback method. Handlers that load tracks read the music list again from the
 * application's current route. onCreate and onDestroy enter and leave the foreground state, and
 * every path through onStartCommand returns START_REDELIVER_INTENT.
 */
package me.solledor.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

import me.solledor.android.SolleDorApp;
import me.solledor.android.model.LightLocation;

import timber.log.Timber;

public class AppOverlayMusicBackgoundPlayerSerive extends AppMusicPlayOnBackgroundService {
  private static final String logTag = "AudioTour." + AppOverlayMusicBackgoundPlayerSerive.class.getSimpleName();

  private List<LightLocation> musicList;

  /**
   * Channel id used both to create the channel and to build the foreground notification; on O and
   * later a notification needs an existing channel, so both uses must stay the same string.
   */
  private String channelId = "vm_AppOverlayMusicBackgoundPlayerSerive_channel";

  /**
   * Reloads only when the reloadPlayer extra is true; with the extra missing or false, the call
   * just clears suspended and keeps the current list and track.
   */
  private void handleInitMusic(Intent intent) {
    suspended = false;
    boolean reloadPlayer = intent.getBooleanExtra("reloadPlayer", false);
    if (reloadPlayer == true) {
      musicList = ((SolleDorApp) getApplicationContext()).getAppState().getCurrentRoute().getMusics();
      initMusic(musicList);
    }
  }

  private void handleNext(Intent intent) {
    suspended = false;
    nextTrack();
  }

  private void handlePause(Intent intent) {
    suspended = true;
    pauseTrack();
  }

  private void handlePlay(Intent intent) {
    suspended = false;
    playTrack();
  }

  private void handlePrevious(Intent intent) {
    suspended = false;
    prevTrack();
  }

  /**
   * Unlike init and select, this always rereads the music list and selects the inherited
   * trackIndex in it, so the current position is applied to the route's present list.
   */
  private void handleReplay(Intent intent) {
    suspended = false;
    musicList = ((SolleDorApp) getApplicationContext()).getAppState().getCurrentRoute().getMusics();
    selectTrack(trackIndex, musicList);
  }

  /**
   * The position is passed through as given; an intent without mediaPosition yields -1.
   */
  private void handleSeek(Intent intent) {
    int mediaPosition = intent.getIntExtra("mediaPosition", -1);
    seekTrack(mediaPosition);
  }

  /**
   * Only with reloadPlayer true: the index extra (0 when absent) picks the track in the freshly
   * read list; otherwise only suspended is cleared.
   */
  private void handleSelect(Intent intent) {
    suspended = false;
    boolean reloadPlayer = intent.getBooleanExtra("reloadPlayer", false);
    if (reloadPlayer == true) {
      int index = intent.getIntExtra("index", 0);
      musicList = ((SolleDorApp) getApplicationContext()).getAppState().getCurrentRoute().getMusics();
      selectTrack(index, musicList);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The finally block tries startForeground even when creating the channel throws; each failure
    // is printed and ignored, so onCreate always goes on to the log line.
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

    Timber.tag(logTag).i("Creating Play Service");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      // Passing true also removes the notification posted by startForeground; a failure is printed
      // and ignored.
      stopForeground(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Repeated on every start: a service started with startForegroundService on O and later must
    // call startForeground soon after, and creating a channel whose id already exists adds no
    // second channel.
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

    calculationPending = true;
    // A null intent, or an intent with no action, returns before any handler runs and still uses
    // the same restart mode as a handled command.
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

      } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_INIT_MUSIC")) {
        handleInitMusic(intent);

      } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SEEK")) {
        handleSeek(intent);

      } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SHOW")) {
        // nothing to do

      } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_HIDE")) {
        // nothing to do

      } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_UPDATE_LOCATION")) {
        requestLocationUpdates();

      } else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_STOP_UPDATE_LOCATION")) {
        // Stopping runs only while the client is connected: updates are stopped before
        // disconnecting; if it is not connected the action is ignored.
        if (mGoogleApiClient.isConnected()) {
          onStopLocation();
          mGoogleApiClient.disconnect();
        }

      } else {
        Timber.tag(logTag).e("%s UNKNOWN ACTION", "[onStartCommand]:");
      }
    }
    return Service.START_REDELIVER_INTENT;
  }
}
