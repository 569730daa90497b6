/*
 * Holds a record id and its push and email notification switches, sent through Gson under
 * snake_case keys and Serializable so it can travel in Intents and Bundles.
 */
package app.notification

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class NotificationRequest(
    var id: Int,

    @SerializedName("push_notification_enabled")
    var pushNotificationEnabled: Boolean,

    @SerializedName("email_notification_enabled")
    var emailNotificationEnabled: Boolean
) : Serializable
