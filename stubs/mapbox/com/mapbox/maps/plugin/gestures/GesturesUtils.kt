/*
 * Stand-in for the map SDK's MapView.gestures extension property.
 */
package com.mapbox.maps.plugin.gestures

import com.mapbox.maps.MapView

val MapView.gestures: GesturesPlugin
    get() = getPlugin<GesturesPlugin>("MAPBOX_GESTURES_PLUGIN_ID")!!
