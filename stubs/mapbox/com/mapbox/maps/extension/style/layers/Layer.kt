/*
 * Stand-in for the map SDK's style Layer base class: its id and visibility (unset until given).
 */
package com.mapbox.maps.extension.style.layers

import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

abstract class Layer {
    abstract val layerId: String

    var visibility: Visibility? = null
        private set

    open fun visibility(visibility: Visibility): Layer {
        this.visibility = visibility
        return this
    }
}
