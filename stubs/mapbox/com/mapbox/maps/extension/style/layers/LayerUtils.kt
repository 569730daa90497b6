/*
 * Stand-in for the map SDK's style layer extension functions: add a layer to a Style (an id already
 * there is refused and logged, as the real style does) and get it back by id.
 */
package com.mapbox.maps.extension.style.layers

import android.util.Log
import com.mapbox.maps.Style

fun Style.addLayer(layer: Layer) {
    if (layers.containsKey(layer.layerId)) {
        Log.e("Mbgl-Layer", "Add layer failed: Layer " + layer.layerId + " already exists")
        return
    }
    layers[layer.layerId] = layer
}

fun Style.getLayer(layerId: String): Layer? = layers[layerId]
