package push.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * Hands out the app's named preference files.
 */
object PrefsProvider {
    @JvmStatic
    fun getPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
