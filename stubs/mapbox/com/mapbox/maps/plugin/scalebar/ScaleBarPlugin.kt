/*
 * Stand-in for the map SDK's scale bar plugin (its enabled setting is kept; no scale bar is drawn).
 */
package com.mapbox.maps.plugin.scalebar

class ScaleBarPlugin {
    var enabled: Boolean = true
}
