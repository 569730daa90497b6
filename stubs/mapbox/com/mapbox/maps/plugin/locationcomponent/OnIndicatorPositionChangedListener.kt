/*
 * Stand-in for the map SDK's OnIndicatorPositionChangedListener (the user's puck moved).
 */
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.geojson.Point

fun interface OnIndicatorPositionChangedListener {
    fun onIndicatorPositionChanged(point: Point)
}
