package push.settings

import android.content.SharedPreferences

/**
 * Puts a key value pair in shared prefs if doesn't exists, otherwise updates value on given [key].
 */
fun SharedPreferences.putPreference(key: String, value: Any) {
    // Types other than these five write nothing; each branch persists with apply(), which writes
    // to disk asynchronously.
    when (value) {
        is String -> edit().putString(key, value).apply()
        is Int -> edit().putInt(key, value).apply()
        is Boolean -> edit().putBoolean(key, value).apply()
        is Float -> edit().putFloat(key, value).apply()
        is Long -> edit().putLong(key, value).apply()
    }
}
