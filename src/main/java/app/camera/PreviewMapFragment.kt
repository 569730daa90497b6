/*
 * Map fragment for previewing a route: loading a route does nothing. Each zoom update copies the
 * current route's locations in and, if there are any, centers the camera on the first one.
 */
package app.camera

import android.os.Bundle
import com.mapbox.maps.CameraOptions

class PreviewMapFragment : RouteMapFragment() {

    companion object {

        private val TAG = "SolleDor." + PreviewMapFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(params: Bundle?) = PreviewMapFragment().apply {
            // Null params leave the fragment with no arguments and no type tag.
            params?.putString("KEY_TYPE", "PREVIEW")
            arguments = params
        }
    }

    override fun updateZoomLevel() {
        val destinations = session.currentRoute.locations
        setLocations(destinations)
        if (getLocations().isNotEmpty()) {
            // Zoom is fixed at 15.5 instead of coming from getZoomLevel, and no bearing is set.
            val cameraPosition = CameraOptions.Builder()
                    .center(com.mapbox.geojson.Point.fromLngLat(
                            getLocations().first().longitude,
                            getLocations().first().latitude))
                .zoom(15.5)
                    .build()
            getMapView().mapboxMap.setCamera(cameraPosition)
        }
    }

    override fun onRouteLoaded() {

    }

}
