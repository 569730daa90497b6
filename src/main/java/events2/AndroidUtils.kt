/*
 * Small Android helpers for dp-to-pixel conversion, permission checks and requests, and showing a
 * dialog fragment.
 */
package events2

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Multiplies by the system display density and truncates, so 10 at density 2.75 gives 27.
 */
val Int.dpToPx: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun hasPermission(context: Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
}

/**
 * Runs onGranted at once only when the permission is already held; otherwise it only requests it,
 * with requestCode.
 */
fun requestPermissionIfNeeded(
    activity: Activity,
    permission: String,
    requestCode: Int,
    onGranted: (() -> Unit)?
) {
    if (hasPermission(activity, permission)) {
        onGranted?.invoke()
    } else {
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}


fun DialogFragment.showDialog(manager: FragmentManager, tag: String?) {
    val transaction = manager.beginTransaction()
    transaction.add(this, tag)
    // Commits even after the state is saved, without throwing.
    transaction.commitAllowingStateLoss()
}
