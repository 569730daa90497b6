/*
 * Starts app screens from a calling Activity, one method per destination, each building an
 * explicit Intent for a screen class and launching it through that Activity. Most methods send no
 * extras; the download-manager and booking-reference methods attach data for the target, and the
 * notification-settings method opens a system screen instead of an app one. Methods marked
 * JvmStatic can be called from Java as static methods on the object, while the others need its
 * INSTANCE field there. No state is kept between calls.
 */
package app.navigation

import dialogs.BookingState
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import kotlin.jvm.JvmStatic
import me.solledor.android.activity.DownloadManagerActivity
import me.solledor.android.activity.RouteDetailActivity
import me.solledor.android.activity.TutorialActivity
import me.solledor.android.activity.notification.NotificationActivity
import me.solledor.android.activity.settings.HelpActivity
import me.solledor.android.activity.voucher.BookingReferenceActivity
import me.solledor.android.activity.voucher.VoucherCodeActivity

object ActivityNavigator {
    @JvmStatic
    fun openNotifications(activity: Activity) {
        // A null options Bundle launches with default options, the same as the one-argument form
        // used in openTutorial.
        activity.startActivity(
            Intent(activity, NotificationActivity::class.java),
            null
        )
    }

    @JvmStatic
    fun openTutorial(activity: Activity) {
        activity.startActivity(
            Intent(activity, TutorialActivity::class.java)
        )
    }

    @JvmStatic
    fun openVoucherCode(activity: Activity) {
        activity.startActivity(
            Intent(activity, VoucherCodeActivity::class.java),
            null
        )
    }

    fun openDownloadManager(activity: Activity) {
        // The extras are fixed: every call sends downloadType 2 and hasCoupon true, whatever the
        // caller's state.
        val bundle = Bundle().apply {
            putInt("downloadType", 2)
            putBoolean("hasCoupon", true)
        }

        Intent(activity, DownloadManagerActivity::class.java).apply {
            putExtras(bundle)
            // Inside apply, this is the Intent just filled with the bundle.
            activity.startActivity(this)
        }
    }

    /** The detail screen of the session's current route. */
    @JvmStatic
    fun openTourDetail(activity: Activity) {
        // The Intent carries no extras, so no route id is passed here.
        activity.startActivity(Intent(activity, RouteDetailActivity::class.java))
    }

    fun openAppNotificationSettings(activity: Activity) {
        // Below API 26 this does nothing, since ACTION_APP_NOTIFICATION_SETTINGS and
        // EXTRA_APP_PACKAGE only exist from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                // The package name picks which app's notification page the system opens.
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
            activity.startActivity(intent)
        }
    }

    fun openBookingReference(activity: Activity, bookingState: BookingState) {
        activity.startActivity(
            Intent(activity, BookingReferenceActivity::class.java).apply {
                // The target must read the booking back under the key "BookingState".
                putExtra("BookingState", bookingState)
            }, null
        )
    }

    fun openHelp(activity: Activity) {
        activity.startActivity(Intent(activity, HelpActivity::class.java), null)
    }
}
