/*
 * Stand-in for the map SDK's style layer property LineCap.
 */
package com.mapbox.maps.extension.style.layers.properties.generated

enum class LineCap {
    ROUND
}
