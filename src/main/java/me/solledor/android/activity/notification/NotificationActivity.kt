/*
 * The app's own group is shown from PushSettings before the server answers. GET_NOTIFICATIONS is
 * then sent through the service, and the reply, a Message2 on the event bus, adds the server's
 * groups. editing holds the notification whose dialog was opened last; its toggles change it in
 * place, and save sends the server's ones as UPDATE_NOTIFICATION. Replies are taken only when
 * addressed to this activity with code 201. The bus subscription lasts from onCreate to onDestroy,
 * so replies arriving while the screen is paused are still applied.
 */
package me.solledor.android.activity.notification

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.ApiClient
import app.handler.Message2
import app.navigation.ActivityNavigator
import app.notification.NotificationRequest
import events2.createServiceIntent
import me.solledor.android.R
import me.solledor.android.activity.AppBaseActivity
import me.solledor.android.model.Notification
import me.solledor.android.model.NotificationItem
import me.solledor.android.model.Notifications
import notifications.NotificationDialog
import notifications.NotificationToggleListener
import org.greenrobot.eventbus.Subscribe
import push.settings.PushSettings
import unnamed.ExpandableAdapter

/**
 * Notification settings, opened from the account tab and from the battery warning ("source" extra).
 * The app's own group (directions, lost, battery: ids 1 to 3, kept in PushSettings) comes first,
 * then the server's groups; a notification opens a NotificationDialog, and its switches are saved
 * to the server (the app's own ones only locally, by the dialog).
 */
class NotificationActivity : AppBaseActivity(), NotificationToggleListener {
    private lateinit var adapter: ExpandableAdapter
    private lateinit var permissionBanner: View
    /**
     * Stays set after the dialog closes; opening another notification replaces it.
     */
    private var editing: Notification? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The action bar title is cleared so only the toolbar_title text shows.
        supportActionBar?.title = null
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.label_notifications)
        permissionBanner = findViewById(R.id.notification_permission_banner)
        findViewById<View>(R.id.notification_settings_button).setOnClickListener {
            ActivityNavigator.openAppNotificationSettings(this)
        }
        adapter = ExpandableAdapter { notification -> openNotification(notification) }
        findViewById<RecyclerView>(R.id.notification_list).apply {
            layoutManager = LinearLayoutManager(this@NotificationActivity)
            adapter = this@NotificationActivity.adapter
        }
        adapter.setParentItems(listOf(appGroup()))
        ApiClient.eventBus.register(this)
        startService(createServiceIntent(this, GET_NOTIFICATIONS).apply {
            action = "me.solledor.android.service.task.action.REQUEST_TO_SERVER_GET_NOTIFICATIONS"
        })
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the banner updates after the user returns from the system
        // notification settings.
        val granted = hasNotificationPermission(this)
        adapter.isNotificationGranted = granted
        permissionBanner.visibility = if (granted) View.GONE else View.VISIBLE
    }

    override fun onDestroy() {
        ApiClient.eventBus.unregister(this)
        super.onDestroy()
    }

    private fun appGroup(): NotificationItem {
        val push = PushSettings(this)
        // Only the id, the texts and the enabled flag differ between the three rows; the other
        // flags are the same for each.
        fun item(id: Int, name: Int, description: Int, enabled: Boolean) = Notification(
            id, getString(name), getString(description), false, enabled, false, true, true
        )
        return NotificationItem(
            getString(R.string.notification_group_app), null, listOf(
                item(1, R.string.notification_directions, R.string.notification_directions_text, push.isPushDirections()),
                item(2, R.string.notification_lost, R.string.notification_lost_text, push.isPushLost()),
                item(3, R.string.notification_battery, R.string.notification_battery_text, push.isPushBattery())
            ), isAppOnly = true
        )
    }

    private fun openNotification(notification: Notification) {
        editing = notification
        val dialog = NotificationDialog(notification)
        dialog.setToggleListener(this)
        dialog.show(supportFragmentManager)
    }

    override fun onPushToggled(isEnable: Boolean) {
        // A toggle with no notification opened is dropped.
        val notification = editing ?: return
        notification.pushNotificationEnabled = isEnable
        save(notification)
    }

    override fun onEmailToggled(isEnable: Boolean) {
        val notification = editing ?: return
        notification.emailNotificationEnabled = isEnable
        save(notification)
    }

    /** The row shows the new state at once; app and server ids overlap, so rows are not looked up by id. */
    private fun save(notification: Notification) {
        adapter.notifyDataSetChanged()
        // Rows of the app's own group stop here, and the server is never told about them.
        if (notification.isAppOnly) {
            return
        }
        val request = NotificationRequest(
            notification.id, notification.pushNotificationEnabled, notification.emailNotificationEnabled
        )
        startService(createServiceIntent(this, UPDATE_NOTIFICATION).apply {
            action = "me.solledor.android.service.task.action.REQUEST_TO_SERVER_UPDATE_NOTIFICATIONS"
            putExtra("object", request)
        })
    }

    @Subscribe
    fun handleMessage(message: Message2) {
        // Messages for other owners, or with any other code, are dropped, so a failed update
        // leaves the row showing the toggled state.
        if (message.requestOwner != hashCode() || message.code != 201) {
            return
        }
        when (message.requestMessage) {
            // as? yields null for any other data, which then changes nothing.
            GET_NOTIFICATIONS -> (message.data as? Notifications)?.let { adapter.updateParentItems(it.data) }
            UPDATE_NOTIFICATION -> (message.data as? Notification)?.let { saved ->
                editing?.takeIf { it.id == saved.id && !it.isAppOnly }?.let {
                    it.pushNotificationEnabled = saved.pushNotificationEnabled
                    it.emailNotificationEnabled = saved.emailNotificationEnabled
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    companion object {
        /**
         * Request codes sent with the service intents and matched against requestMessage in
         * handleMessage.
         */
        const val GET_NOTIFICATIONS = 171
        const val UPDATE_NOTIFICATION = 172
    }
}
