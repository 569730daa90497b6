/*
 * Stand-in for the map SDK's GesturesPlugin. The map view's touches go through the gestures
 * library's AndroidGesturesManager: a drag calls the move listeners and, unless one consumes it,
 * pans the camera with the finger; a single tap goes to the annotation managers. The focal point
 * is kept.
 */
package com.mapbox.maps.plugin.gestures

import android.view.MotionEvent
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.android.gestures.StandardGestureDetector
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import java.util.concurrent.CopyOnWriteArrayList

class GesturesPlugin(private val mapView: MapView) {
    private val moveListeners = CopyOnWriteArrayList<OnMoveListener>()
    internal val mapClickHandlers = CopyOnWriteArrayList<(ScreenCoordinate) -> Boolean>()
    private var gesturesManager: AndroidGesturesManager? = null

    var focalPoint: ScreenCoordinate? = null

    fun addOnMoveListener(listener: OnMoveListener) {
        moveListeners.add(listener)
    }

    fun removeOnMoveListener(listener: OnMoveListener) {
        moveListeners.remove(listener)
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        val manager = gesturesManager ?: createGesturesManager().also { gesturesManager = it }
        return manager.onTouchEvent(event)
    }

    private fun createGesturesManager() = AndroidGesturesManager(mapView.context).apply {
        setStandardGestureListener(object : StandardGestureDetector.SimpleStandardOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                val pixel = ScreenCoordinate(e.x.toDouble(), e.y.toDouble())
                return mapClickHandlers.any { it(pixel) }
            }
        })
        // Only panning is wired: the velocity given to onMoveEnd is ignored, so no fling follows a
        // drag, and pinch zoom, rotation, tilt and double-tap zoom, which the SDK handles by
        // default, do nothing here.
        setMoveGestureListener(object : MoveGestureDetector.OnMoveGestureListener {
            override fun onMoveBegin(detector: MoveGestureDetector): Boolean {
                moveListeners.forEach { it.onMoveBegin(detector) }
                return true
            }

            override fun onMove(detector: MoveGestureDetector, distanceX: Float, distanceY: Float): Boolean {
                if (moveListeners.any { it.onMove(detector) }) return true
                val map = mapView.getMapboxMap()
                val centre = map.pixelForCoordinate(map.cameraState.center)
                val moved = ScreenCoordinate(centre.x + distanceX, centre.y + distanceY)
                map.setCamera(CameraOptions.Builder().center(map.coordinateForPixel(moved)).build())
                return true
            }

            override fun onMoveEnd(detector: MoveGestureDetector, velocityX: Float, velocityY: Float) {
                moveListeners.forEach { it.onMoveEnd(detector) }
            }
        })
    }
}
