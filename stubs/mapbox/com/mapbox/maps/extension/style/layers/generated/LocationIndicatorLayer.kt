/*
 * Stand-in for the map SDK's LocationIndicatorLayer: a position marker with an accuracy circle; its
 * values are kept.
 */
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

/**
 * Covers only accuracy radius, its colour, opacity, location and visibility; the SDK's
 * LocationIndicatorLayer also has bearing, image and image-size properties.
 */
class LocationIndicatorLayer(override val layerId: String) : Layer() {
    var accuracyRadius: Double? = null
        private set
    var accuracyRadiusColorAsColorInt: Int? = null
        private set
    var locationIndicatorOpacity: Double? = null
        private set

    /** [latitude, longitude, altitude] */
    var location: List<Double>? = null
        private set

    fun accuracyRadius(accuracyRadius: Double): LocationIndicatorLayer = apply { this.accuracyRadius = accuracyRadius }

    fun accuracyRadiusColor(accuracyRadiusColor: Int): LocationIndicatorLayer =
        apply { this.accuracyRadiusColorAsColorInt = accuracyRadiusColor }

    fun locationIndicatorOpacity(opacity: Double): LocationIndicatorLayer = apply { this.locationIndicatorOpacity = opacity }

    fun location(location: List<Double>): LocationIndicatorLayer = apply { this.location = location }

    override fun visibility(visibility: Visibility): LocationIndicatorLayer {
        super.visibility(visibility)
        return this
    }
}
