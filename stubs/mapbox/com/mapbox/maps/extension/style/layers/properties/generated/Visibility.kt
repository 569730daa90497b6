/*
 * Stand-in for the map SDK's style layer property Visibility.
 */
package com.mapbox.maps.extension.style.layers.properties.generated

enum class Visibility {
    VISIBLE, NONE
}
