/*
 * Map fragment that follows the user: once the route loads it starts listening for position, and
 * each zoom update centers the camera on the session's last known location at the current zoom
 * with a fixed bearing.
 */
package app.camera

import android.os.Bundle
import com.mapbox.maps.CameraOptions

class ActiveMapFragment : RouteMapFragment() {

    companion object {

        private val TAG = "SolleDor." + ActiveMapFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(params: Bundle?) = ActiveMapFragment().apply {
            // The type tag is written only when params is non-null; with null params the fragment
            // gets no arguments.
            params?.putString("KEY_TYPE", "ACTIVE")
            arguments = params
        }
    }

    override fun onRouteLoaded() {
        addPositionListener()
    }

    override fun updateZoomLevel() {
        super.updateZoomLevel()
        val location = session.lastKnownLocation
        val cameraPosition = CameraOptions.Builder()
            .center(com.mapbox.geojson.Point.fromLngLat(location.longitude, location.latitude))
            .zoom(getZoomLevel())
            .bearing(-17.6)
            .build()
        getMapView().mapboxMap.setCamera(cameraPosition)
    }

}
