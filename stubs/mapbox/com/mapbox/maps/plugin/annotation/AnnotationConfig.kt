/*
 * Stand-in for the map SDK's AnnotationConfig (layer and source placement of an annotation
 * manager; the app passes the defaults).
 */
package com.mapbox.maps.plugin.annotation

class AnnotationConfig
