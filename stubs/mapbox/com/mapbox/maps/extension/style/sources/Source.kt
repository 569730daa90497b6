/*
 * Stand-in for the map SDK's style Source base class: its id.
 */
package com.mapbox.maps.extension.style.sources

abstract class Source(val sourceId: String)
