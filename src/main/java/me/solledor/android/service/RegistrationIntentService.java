/*
 * An IntentService that fetches the Firebase Cloud Messaging registration token, saves it through
 * AppPrefs, subscribes to each topic in TOPICS, and records a sentTokenToServer flag in the
 * default shared preferences. The token arrives through an asynchronous listener, so
 * onHandleIntent returns before that work finishes. Every path, whether success, task failure or a
 * synchronous exception, ends in notifyRegistrationComplete. On API 26 and up, both onCreate and
 * onStartCommand create a silent channel and call startForeground.
 */
package me.solledor.android.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import app.broadcast.AndroidCompat;

import app.util.AppPrefs;

import timber.log.Timber;

public class RegistrationIntentService extends IntentService {

    String channelId = "solledor_registration_service_channel";

    /**
     * The topic list holds one entry, "global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super("RegIntentService");
    }

    private void saveToken(String registrationId) {

        AppPrefs.saveRegistrationId(registrationId);
    }

    /**
     * subscribeToTopic returns a Task that is not awaited here, so each subscription completes in
     * the background after the loop ends.
     */
    private void subscribeTopics(String token) throws IOException {

        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                AndroidCompat.prepareNotificationChannel();
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel for SolleDor",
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
                }
            }
        }
    }

    /**
     * Runs on the IntentService worker thread. Because the result comes through a listener, the
     * service can finish handling this intent before the token arrives.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {

            // getToken is asynchronous and the listener runs later. The listener sends the
            // broadcast once the token result has been handled.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On failure the completion broadcast is still sent, but
                            // sentTokenToServer is left as it was.
                            if (!task.isSuccessful()) {
                                Log.w("RegIntentService", "Fetching FCM registration token failed", task.getException());
                                notifyRegistrationComplete();
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            Timber.tag("RegIntentService").i("GCM Registration Token received");

                            // save token
                            saveToken(token);
                            try {
                                subscribeTopics(token);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // apply writes the flag asynchronously and does not wait for the write
                            // to finish.
                            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                            notifyRegistrationComplete();

                        }
                    });

        } catch (Exception e) {
            // Catches only exceptions thrown while starting the token request. Failures reported
            // later through the Task take the listener's failure branch instead.
            Timber.tag("RegIntentService").d("Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            notifyRegistrationComplete();
        }

    }

    private void notifyRegistrationComplete() {
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // A LocalBroadcastManager broadcast is delivered only to receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * The foreground promotion happens before super, which queues the intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                AndroidCompat.prepareNotificationChannel();
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel for SolleDor",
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

                }
            }
        }
        // The IntentService superclass queues the intent and returns START_NOT_STICKY unless
        // intent redelivery has been enabled.
        return super.onStartCommand(intent, flags, startId);
    }
}
