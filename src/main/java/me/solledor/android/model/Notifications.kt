/*
 * Wraps the list of notification groups in a single data property.
 */
package me.solledor.android.model

data class Notifications(
    val data: List<NotificationItem>
)
