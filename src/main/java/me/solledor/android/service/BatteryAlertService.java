/*
 * A started service that shows a delayed battery warning while playback is paused. On the
 * media-pause action it arms a one-shot timer that posts the warning after delaySeconds. On the
 * media-play action it cancels that timer, clears notifications and stops itself. The timer and
 * timerTask fields are replaced by scheduleRunnable and cleared by the play branch, and the timer
 * callback runs showNotification on the Timer's own background thread. On API 26 and up, both
 * onCreate and onStartCommand create a silent service channel and call startForeground with an
 * empty notification.
 */
package me.solledor.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import app.broadcast.AndroidCompat;

import app.util.Analytics;

import me.solledor.android.R;
import me.solledor.android.activity.notification.NotificationActivity;

import timber.log.Timber;

public class BatteryAlertService extends Service {

    public static final String TAG = "BatteryAlertService";


    /**
     * Stays null until showNotification runs for the first time, and the play branch reads that
     * null to skip cancelAll and the analytics event.
     */
    NotificationManager notificationManager=null;


    /**
     * Converted to milliseconds at schedule time: 180 * 1000L = 180000 ms. The long literal keeps
     * the product in long arithmetic.
     */
    private int delaySeconds = 180;

    Timer timer = null;
    TimerTask timerTask= null;

    /**
     * Invoked directly through run(), so it executes on the thread handling the start command.
     * Cancelling the old timer first makes a repeated pause restart the countdown instead of
     * stacking warnings: a second pause 60 s after the first moves the warning to 180 s after the
     * second.
     */
    Runnable scheduleRunnable = new Runnable() {
        @Override
        public void run() {

            if (timer != null) {
                timer.cancel();
            }
            // A cancelled Timer rejects new tasks, so each schedule needs a fresh Timer.
            timer = new Timer();

            timerTask=  new TimerTask() {
                @Override
                public void run() {
                    showNotification();
                }
            };

            // One-shot schedule: the task fires once and is not repeated.
            timer.schedule(timerTask, (delaySeconds * 1000L));

        }
    };



    /**
     * Called from the Timer thread, not the main thread.
     */
    private void showNotification() {


        Intent mainActivityIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());

        Intent settingsActivityIntentSettings = new Intent(getApplicationContext(), NotificationActivity.class);
        settingsActivityIntentSettings.putExtra("source","Settings");

        // The two-intent array builds a back stack, with the app's launch activity underneath and
        // NotificationActivity on top carrying source "Settings". FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing pending intent with request code 0.
        PendingIntent pendingIntentOpenSettings = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{mainActivityIntent, settingsActivityIntentSettings}, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // This warning channel is separate from the silent BATTERY_SERVICE channel.
                // Creating it again on later warnings does not replace the light and vibration
                // settings of a channel that already exists.
                NotificationChannel mChannel = new NotificationChannel("me.solledor.android.BATTERY_WARNING", "Channel Two", NotificationManager.IMPORTANCE_DEFAULT);

                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(mChannel);

            }


            Uri mNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "me.solledor.android.BATTERY_WARNING")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.battery_warning_title))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.battery_warning_text)))
                    .setContentText(getString(R.string.battery_warning_text))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(mNotificationSound)
                    .setContentIntent(pendingIntentOpenSettings);

            // The fixed id 0 makes each new warning replace the previous one. Id 0 also differs
            // from foreground id 1, so the ongoing notification stays in place.
            notificationManager.notify(0, mBuilder.build());



        }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers drive the service only through start intents.
        return null;
    }


    /**
     * startForeground runs in the finally block, so it is still attempted if channel setup throws.
     * Any exception it throws is caught and dropped.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                String CHANNEL_ID = "me.solledor.android.BATTERY_SERVICE";
                AndroidCompat.prepareNotificationChannel();
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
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
                    String CHANNEL_ID = "me.solledor.android.BATTERY_SERVICE";

                    Notification notification = new NotificationCompat.Builder(
                            getApplicationContext(), CHANNEL_ID)
                            .setContentTitle("")
                            .setContentText("").setSilent(true).build();

                    startForeground(1, notification);
                } catch (Exception e) {
                }
            }
        }

        Log.d(TAG,"onCreate");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }


    /**
     * Repeats the channel and foreground setup from onCreate, so every start command promotes the
     * service again before handling its action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                String CHANNEL_ID = "me.solledor.android.BATTERY_SERVICE";
                AndroidCompat.prepareNotificationChannel();
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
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
                    String CHANNEL_ID = "me.solledor.android.BATTERY_SERVICE";

                    Notification notification = new NotificationCompat.Builder(
                            getApplicationContext(), CHANNEL_ID)
                            .setContentTitle("")
                            .setContentText("").setSilent(true).build();

                    startForeground(1, notification);
                } catch (Exception e) {
                }
            }
        }

        Log.d(TAG, "onCreate");

        // START_REDELIVER_INTENT asks the system to redeliver the last intent if the process is
        // killed.
        if (intent == null) {
            return Service.START_REDELIVER_INTENT;
        }

        String action = intent.getAction();
        Timber.tag(TAG).i("%s action is %s", "[onStartCommand]:", action);

        if (action == null) {
            return Service.START_REDELIVER_INTENT;
        }

        if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PLAY")) {

            // notificationManager is only set once a warning has been shown, so the analytics
            // event and cancelAll happen only in that case.
            if(notificationManager!=null)
            {
                Analytics.INSTANCE.trackBatteryAlert("Resume");
                notificationManager.cancelAll();
            }

            // cancel stops the timer thread and purge drops the cancelled task. Nulling both
            // fields leaves a later pause to build new ones.
            if (timer != null){
                timer.cancel();
                timer.purge();
                timer = null;
                timerTask = null;
            }

            stopSelf();
        }

        else if (action.equals("me.solledor.android.service.task.action.REQUEST_TO_MEDIA_PAUSE")) {

            scheduleRunnable.run();

        }

        // Normal actions fall through to the default Service return value rather than
        // START_REDELIVER_INTENT.
        return super.onStartCommand(intent, flags, startId);
    }
}
