/*
 * Stand-in for the map SDK's MapView.compass extension property.
 */
package com.mapbox.maps.plugin.compass

import com.mapbox.maps.MapView

val MapView.compass: CompassPlugin
    get() = getPlugin<CompassPlugin>("MAPBOX_COMPASS_PLUGIN_ID")!!
