/*
 * Stand-in for the map SDK's CircleAnnotationManager and createCircleAnnotationManager() (the app
 * makes one and adds no circles to it).
 */
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.maps.plugin.annotation.AnnotationConfig
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.AnnotationType

class CircleAnnotationManager internal constructor() : AnnotationManager {
    override fun deleteAll() {
    }
}

fun AnnotationPlugin.createCircleAnnotationManager(annotationConfig: AnnotationConfig? = null): CircleAnnotationManager =
    createAnnotationManager(AnnotationType.CircleAnnotation, annotationConfig) as CircleAnnotationManager
