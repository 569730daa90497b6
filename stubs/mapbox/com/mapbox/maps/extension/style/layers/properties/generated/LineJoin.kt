/*
 * Stand-in for the map SDK's style layer property LineJoin.
 */
package com.mapbox.maps.extension.style.layers.properties.generated

enum class LineJoin {
    ROUND
}
