/*
 * Holds one notification setting parsed by Gson, with each snake_case JSON key mapped onto a
 * property.
 */
package me.solledor.android.model

import com.google.gson.annotations.SerializedName

/**
 * The enabled and editable flags are var, so they can be changed in place after parsing.
 */
data class Notification(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("email_notification_enabled") var emailNotificationEnabled: Boolean,
    @SerializedName("push_notification_enabled") var pushNotificationEnabled: Boolean,
    @SerializedName("email_editable") var emailEditable: Boolean,
    @SerializedName("push_editable") var pushEditable: Boolean,
    var isAppOnly: Boolean = false
)
