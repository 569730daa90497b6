/*
 * Stand-in for the map SDK's compass plugin and its settings (kept; no compass is drawn).
 */
package com.mapbox.maps.plugin.compass

import android.view.Gravity

data class CompassSettings(
    var enabled: Boolean = true,
    var position: Int = Gravity.TOP or Gravity.END
)

class CompassPlugin {
    private val settings = CompassSettings()

    fun getSettings(): CompassSettings = settings.copy()

    fun updateSettings(block: CompassSettings.() -> Unit) {
        settings.block()
    }
}
