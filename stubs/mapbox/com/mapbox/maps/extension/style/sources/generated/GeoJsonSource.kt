/*
 * Stand-in for the map SDK's GeoJsonSource and its geoJsonSource { } builder: a source holding one
 * feature, which can be swapped.
 */
package com.mapbox.maps.extension.style.sources.generated

import com.mapbox.geojson.Feature
import com.mapbox.maps.extension.style.sources.Source

class GeoJsonSource private constructor(sourceId: String, feature: Feature?) : Source(sourceId) {
    var feature: Feature? = feature
        private set

    fun feature(value: Feature): GeoJsonSource {
        feature = value
        return this
    }

    class Builder(val sourceId: String) {
        private var feature: Feature? = null

        fun feature(value: Feature): Builder {
            feature = value
            return this
        }

        fun build(): GeoJsonSource = GeoJsonSource(sourceId, feature)
    }
}

fun geoJsonSource(id: String, block: GeoJsonSource.Builder.() -> Unit): GeoJsonSource =
    GeoJsonSource.Builder(id).apply(block).build()
