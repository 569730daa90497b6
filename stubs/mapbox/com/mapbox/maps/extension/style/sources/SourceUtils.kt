/*
 * Stand-in for the map SDK's style source extension functions: add a source to a Style (an id
 * already there is refused and logged, as the real style does) and get it back by id.
 */
package com.mapbox.maps.extension.style.sources

import android.util.Log
import com.mapbox.maps.Style

fun Style.addSource(source: Source) {
    if (sources.containsKey(source.sourceId)) {
        Log.e("Mbgl-Source", "Add source failed: Source " + source.sourceId + " already exists")
        return
    }
    sources[source.sourceId] = source
}

fun Style.getSource(sourceId: String): Source? = sources[sourceId]

inline fun <reified T : Source> Style.getSourceAs(sourceId: String): T? = getSource(sourceId) as? T
