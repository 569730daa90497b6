/*
 * Stand-in for the map SDK's OnIndicatorBearingChangedListener (the user's puck turned).
 */
package com.mapbox.maps.plugin.locationcomponent

fun interface OnIndicatorBearingChangedListener {
    fun onIndicatorBearingChanged(bearing: Double)
}
