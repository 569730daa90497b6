/*
 * Stand-in for the map SDK's Style (a loaded map style). Nothing is drawn: the sources and layers
 * added through the style extension functions are kept by id in the order they were added.
 */
package com.mapbox.maps

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.sources.Source

class Style(val styleURI: String) {
    internal val sources = LinkedHashMap<String, Source>()
    internal val layers = LinkedHashMap<String, Layer>()

    fun styleSourceExists(sourceId: String): Boolean = sources.containsKey(sourceId)

    fun styleLayerExists(layerId: String): Boolean = layers.containsKey(layerId)

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
