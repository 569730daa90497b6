/*
 * Posts one local notification with a title and body, optionally opening a given activity on tap.
 * The builder is filled first. Then, on Android 8.0 and later, the channel it names is created
 * before notify, because notifications on a missing channel are not shown there. Every call uses
 * notification id 0, so each new notification replaces the previous one.
 */
package app.util

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlin.jvm.JvmStatic
import me.solledor.android.R

object NotificationHelper{

    private const val CHANNEL_ID = "default_channel_id"

    @JvmStatic
     fun showNotification(context: Context, title: String, body: String, nextActivity : Class<*>?) {
        val mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentText(body)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))


        if(nextActivity!=null)
        {
            val contentIntent = Intent(context, nextActivity)
            // Android 12 and later require a mutability flag on PendingIntents, hence
            // FLAG_IMMUTABLE above R; request code 0 with FLAG_UPDATE_CURRENT reuses one
            // PendingIntent per target activity.
            mBuilder.setContentIntent(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)  PendingIntent.getActivity( context, 0, contentIntent,  PendingIntent.FLAG_IMMUTABLE or  PendingIntent.FLAG_UPDATE_CURRENT) else 
                PendingIntent.getActivity( context, 0, contentIntent,  PendingIntent.FLAG_UPDATE_CURRENT))
        }

        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The importance is passed as a literal, hence the suppressed lint check; recreating
            // an existing channel changes only its name, so later edits to lights or vibration do
            // not reach existing installs.
            @SuppressLint("WrongConstant") val mChannel =
                NotificationChannel(CHANNEL_ID, "Push Notification", 3)
            mChannel.enableLights(true)
            mChannel.lightColor = Color.RED
            mChannel.enableVibration(true)
            mChannel.vibrationPattern = longArrayOf(
                100,
                200,
                300,
                400,
                500,
                400,
                300,
                200,
                400
            )
            manager.createNotificationChannel(mChannel)
        }

        manager.notify( 0, mBuilder.build())
    }
}
