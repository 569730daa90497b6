/*
 * Stand-in for the map SDK's OnPointAnnotationClickListener (true = click consumed).
 */
package com.mapbox.maps.plugin.annotation.generated

fun interface OnPointAnnotationClickListener {
    fun onAnnotationClick(annotation: PointAnnotation): Boolean
}
