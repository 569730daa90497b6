/*
 * Stand-in for the map SDK's AnnotationType (the kind of annotation manager to create).
 */
package com.mapbox.maps.plugin.annotation

enum class AnnotationType {
    PointAnnotation,
    CircleAnnotation
}
