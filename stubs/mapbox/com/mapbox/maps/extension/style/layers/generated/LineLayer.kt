/*
 * Stand-in for the map SDK's LineLayer: a line layer over a source; its paint and layout values
 * are kept.
 */
package com.mapbox.maps.extension.style.layers.generated

import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility

class LineLayer(override val layerId: String, val sourceId: String) : Layer() {
    var lineCap: LineCap? = null
        private set
    var lineJoin: LineJoin? = null
        private set
    var lineWidth: Double? = null
        private set
    var lineGapWidth: Double? = null
        private set
    var lineColorAsColorInt: Int? = null
        private set

    fun lineCap(lineCap: LineCap): LineLayer = apply { this.lineCap = lineCap }

    fun lineJoin(lineJoin: LineJoin): LineLayer = apply { this.lineJoin = lineJoin }

    fun lineWidth(lineWidth: Double): LineLayer = apply { this.lineWidth = lineWidth }

    fun lineGapWidth(lineGapWidth: Double): LineLayer = apply { this.lineGapWidth = lineGapWidth }

    fun lineColor(lineColor: Int): LineLayer = apply { this.lineColorAsColorInt = lineColor }

    /**
     * Colors go through Color.parseColor, so only #RRGGBB, #AARRGGBB or a color name pass, and
     * rgba(...) throws IllegalArgumentException; the real layer takes any style-spec color string.
     */
    fun lineColor(lineColor: String): LineLayer = apply { this.lineColorAsColorInt = android.graphics.Color.parseColor(lineColor) }

    override fun visibility(visibility: Visibility): LineLayer {
        super.visibility(visibility)
        return this
    }
}
