/*
 * Reads and writes three push-notification on/off settings in the "voice_map" preferences, saving
 * each through putPreference.
 */
package push.settings

import android.content.Context

class PushSettings(
        context: Context
) {

    private val prefs = PrefsProvider.getPreferences(context, "voice_map")

    /**
     * A key that was never written reads as true, so every push type counts as enabled until it is
     * set to false.
     */
    fun isPushLost(): Boolean = prefs.getBoolean("isPushLost", true)

    fun setPushLost(value: Boolean) = prefs.putPreference("isPushLost", value)

    fun isPushBattery(): Boolean = prefs.getBoolean("isPushBattery", true)

    fun setPushBattery(value: Boolean) = prefs.putPreference("isPushBattery", value)

    fun isPushDirections(): Boolean = prefs.getBoolean("isPushDirections", true)

    fun setPushDirections(value: Boolean) = prefs.putPreference("isPushDirections", value)

    companion object
}
