/*
 * Groups notifications under a named group; groupIcon may be null, and isExpanded and isAppOnly
 * have no mapped JSON key.
 */
package me.solledor.android.model

import com.google.gson.annotations.SerializedName

data class NotificationItem(
    @SerializedName("group_name") val groupName: String,
    @SerializedName("group_icon") val groupIcon: String? = null,
    @SerializedName("notifications") val notifications: List<Notification>,
    var isExpanded: Boolean = false,
    var isAppOnly: Boolean = false
)
