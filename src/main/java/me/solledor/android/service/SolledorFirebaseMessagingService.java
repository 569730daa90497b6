/*
 * Turns incoming FCM messages that carry data and a notification body into system notifications,
 * and saves each refreshed registration token in AppPrefs. The data key "type" chooses the target
 * screen. The four route types open RouteDetailActivity with the route id and name, and record a
 * Tour holding only that id as the current route. "CustomNotification" opens MainActivity, and the
 * notification is posted once Glide has loaded the image named by the "image" key. Tapping the
 * notification starts the app's launch intent with the chosen activity on top of it.
 */
package me.solledor.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.model.Tour;

import app.util.AppPrefs;

import timber.log.Timber;

public class SolledorFirebaseMessagingService  extends FirebaseMessagingService {

    /**
     * A notification is posted only for the five known types; a null or unknown type builds
     * everything but calls notify nowhere.
     */
    private void showNotification(String title, String body, Map<String, String> data) throws IOException {
        Intent routeIntent;
        String notificationType = data.get("type");


        // In getActivities the last intent is the one shown and the earlier ones form its back
        // stack, so Back from the target screen returns to the launch activity.
        Intent intentPlus = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // Used as is for the route types; CustomNotification replaces it with a MainActivity
        // intent.
        routeIntent = new Intent(getApplicationContext(), RouteDetailActivity.class);


        if (notificationType != null) {
            switch (notificationType)
            {
                case "Destination":
                case "Publisher":
                case "Comment":
                case "TourPurchase":
                    String toursName = data.get("name");
                    String targetGeoGroupId = data.get("route_id");

                    // The current route is set when the message arrives, before the user taps, and
                    // holds only the id.
                    Tour t = new Tour();
                    t.setId(targetGeoGroupId);
                    SolleDorApp.getInstance()
                            .getAppState().setCurrentRoute(t);

                    routeIntent.putExtra("type", notificationType);
                    // Falls back to the notification body when the data has no "name" key.
                    routeIntent.putExtra("name", toursName != null ? toursName : body);
                    routeIntent.putExtra("route_id", targetGeoGroupId);

                    break;

                case "CustomNotification":
                    routeIntent = new Intent(getApplicationContext(), MainActivity.class);
                    routeIntent.putExtra("type", "CustomNotification");
                    routeIntent.putExtra("name", title);
                    break;

                default:
                break;
            }
        }

        Random random = new Random();
        // nextInt(8999) yields 0 to 8998, so ids fall in 1000 to 9998. When two notifications draw
        // the same id, the later one replaces the earlier in the shade.
        int notificationId = random.nextInt(8999) + 1000;

        // The request code is the notification id, so each notification usually gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT applies the newest extras when an id repeats.
        PendingIntent resultPendingIntent = PendingIntent.getActivities(getApplicationContext(), notificationId,
                new Intent[]{intentPlus, routeIntent}, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id must match the id given to the builder below. On API 26 and later, the
        // channel's importance, lights and vibration govern, while setPriority and setSound on the
        // builder apply on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel2id = "me.solledor.android.TWO";
            CharSequence channel2name = "Channel Two";
            int channel2HighImportance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel2 = new NotificationChannel(channel2id, channel2name, channel2HighImportance);
            mChannel2.enableLights(true);
            mChannel2.setLightColor(Color.RED);
            mChannel2.enableVibration(true);
            mChannel2.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            mNotifyMgr.createNotificationChannel(mChannel2);
        }
        Uri ringToneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(),"me.solledor.android.TWO")
                        .setSmallIcon(R.drawable.ic_stat_solledor_small_icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body))
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setSound(ringToneUri)
                        .setContentIntent(resultPendingIntent);

        if (notificationType != null) {
            switch (notificationType) {
                case "Destination":
                case "Publisher":
                case "Comment":
                case "TourPurchase":
                    mNotifyMgr.notify(notificationId, mBuilder.build());
                    break;

                case "CustomNotification":
                    // The image loads asynchronously and notify runs only in onResourceReady, so a
                    // missing "image" key or a failed load leaves no notification shown.
                    String img = data.get("image");

                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(img)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    // BigPictureStyle replaces the BigTextStyle set on the builder
                                    // earlier, so the expanded view shows the picture instead of
                                    // the full body text.
                                    mBuilder.setLargeIcon(resource);
                                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                            .bigPicture(resource));

                                    mNotifyMgr.notify(notificationId, mBuilder.build());
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });

                    break;

                default:
                    break;
            }
        }

    }

    private void storeToken(String token) {
        AppPrefs.saveRegistrationId( token);
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Timber.tag("FCM").d("From: " + remoteMessage.getFrom());

// Check if message contains a data payload.
        Map<String, String> mdata = remoteMessage.getData();
        // Messages without data, without a notification part or without a body are dropped. While
        // the app is in the background, FCM shows notification messages itself and this method is
        // not called for them.
        if (!mdata.isEmpty() && remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
            try {
                showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), mdata );
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Called when FCM issues a new registration token; it is logged and saved through storeToken.
     */
    @Override  public void onNewToken(@NonNull String s) {
        Timber.tag("FCM").d("Refreshed token: "+s);
        storeToken( s);
    }


}
