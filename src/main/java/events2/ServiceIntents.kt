/*
 * Builds and starts intents for AppService; each intent carries the requesting activity's hashCode
 * and an integer message code as extras.
 */
package events2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import me.solledor.android.service.AppService

fun createServiceIntent(activity: Activity, message: Int): Intent {
    return Intent(activity, AppService::class.java).apply {
        putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", activity.hashCode())
        putExtra("me.solledor.android.service.task.action.REQUEST_MESSAGE", message)
    }
}

/**
 * Starts AppService with the token-refresh action and message code 152, through a plain
 * startService call rather than startServiceCompat.
 */
fun requestTokenRefresh(activity: Activity) {
    val intent = createServiceIntent(
        activity,
        152
    ).apply {
        action = "me.solledor.android.service.task.action.REQUEST_TO_SERVER_REFRESH_TOKEN"
        putExtra("me.solledor.android.service.task.action.REQUEST_OWNER", activity.hashCode())
        putExtra(
            "me.solledor.android.service.task.action.REQUEST_MESSAGE",
            152
        )
    }
    activity.startService(intent)
}

/**
 * Starts the service as a foreground service on Android O and later,
 * as a regular service otherwise. Start failures are ignored.
 */
fun startServiceCompat(context: Context, intent: Intent) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the started service has to call startForeground soon after it starts,
            // as the platform requires.
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    } catch (e: Exception) {
        // Ignored
    }
}
