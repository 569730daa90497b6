/*
 * Stand-in for the map SDK's AnnotationPlugin: makes the annotation managers of a MapView and keeps
 * them.
 */
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

class AnnotationPlugin(private val mapView: MapView) {
    private val managers = ArrayList<AnnotationManager>()

    fun createAnnotationManager(type: AnnotationType, annotationConfig: AnnotationConfig?): AnnotationManager {
        val manager = when (type) {
            AnnotationType.PointAnnotation -> PointAnnotationManager(mapView)
            AnnotationType.CircleAnnotation -> CircleAnnotationManager()
        }
        managers.add(manager)
        return manager
    }
}
