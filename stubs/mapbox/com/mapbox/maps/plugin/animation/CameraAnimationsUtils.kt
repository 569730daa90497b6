/*
 * Stand-in for the map SDK's camera animation extension functions. Nothing is animated: the camera
 * takes the new values at once.
 */
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

fun MapboxMap.easeTo(cameraOptions: CameraOptions) {
    setCamera(cameraOptions)
}
