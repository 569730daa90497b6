/*
 * Stand-in for the map SDK's PointAnnotationManager and createPointAnnotationManager(). The pins are
 * kept; a tap on the map view within a pin's icon (centred on its point; 32 dp square without an
 * icon) calls the click listeners with the topmost such pin until one consumes it.
 */
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.AnnotationType
import com.mapbox.maps.plugin.gestures.gestures
import kotlin.math.abs

class PointAnnotationManager internal constructor(private val mapView: MapView) : AnnotationManager {
    private val annotationList = ArrayList<PointAnnotation>()
    private var nextId = 0L

    val annotations: List<PointAnnotation>
        get() = ArrayList(annotationList)

    val clickListeners: MutableList<OnPointAnnotationClickListener> = ArrayList()

    init {
        mapView.gestures.mapClickHandlers.add { onMapClick(it) }
    }

    fun create(options: List<PointAnnotationOptions>): List<PointAnnotation> {
        val created = options.map { it.build(nextId++) }
        annotationList.addAll(created)
        return created
    }

    override fun deleteAll() {
        annotationList.clear()
    }

    fun addClickListener(listener: OnPointAnnotationClickListener): Boolean = clickListeners.add(listener)

    /**
     * A tap is matched against a box the size of the icon, centred on the pin's projected point,
     * whereas the SDK finds tapped pins by querying its rendered symbol layer.
     */
    private fun onMapClick(pixel: ScreenCoordinate): Boolean {
        val map = mapView.getMapboxMap()
        val fallback = 16 * mapView.resources.displayMetrics.density
        val hit = annotationList.lastOrNull {
            val p = map.pixelForCoordinate(it.point)
            val halfWidth = it.iconImageBitmap?.width?.div(2f) ?: fallback
            val halfHeight = it.iconImageBitmap?.height?.div(2f) ?: fallback
            abs(pixel.x - p.x) <= halfWidth && abs(pixel.y - p.y) <= halfHeight
        } ?: return false
        for (listener in ArrayList(clickListeners)) {
            if (listener.onAnnotationClick(hit)) return true
        }
        return false
    }
}

fun AnnotationPlugin.createPointAnnotationManager(annotationConfig: AnnotationConfig? = null): PointAnnotationManager =
    createAnnotationManager(AnnotationType.PointAnnotation, annotationConfig) as PointAnnotationManager
