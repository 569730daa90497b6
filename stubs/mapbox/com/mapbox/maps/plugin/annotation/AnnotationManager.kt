/*
 * Stand-in for the map SDK's AnnotationManager interface (what all annotation managers share).
 */
package com.mapbox.maps.plugin.annotation

interface AnnotationManager {
    fun deleteAll()
}
