/*
 * Map fragment that does not track position itself: enabling follow or a location index change
 * just moves to the current location. Each zoom update copies the current route's locations in,
 * then centers the camera on the first one at a fixed bearing.
 */
package app.camera

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import com.mapbox.maps.CameraOptions

class PassiveMapFragment : RouteMapFragment() {

    companion object {

        private val TAG = "SolleDor." + PassiveMapFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(params: Bundle?) = PassiveMapFragment().apply {
            // As in the other factories, null params leave the type unset; here the string goes in
            // through putSerializable.
            params?.putSerializable("KEY_TYPE", "PASSIVE")
            arguments = params
        }
    }

    override fun enableFollow() {
        moveToCurrentLocation()
    }

    override fun onRouteLoaded() {

    }

    override fun onLocationIndexChanged(index: Int) {
        moveToCurrentLocation()
    }

    override fun updateZoomLevel() {
        val destinations = session.currentRoute.locations
        setLocations(destinations)

        // With no locations there is no center point, so the camera is left unchanged.
        if (getLocations().isEmpty()) return

        val center = LatLng(getLocations().first().latitude, getLocations().first().longitude)
        // Driving routes start further zoomed out
        if (getRoute()?.transport != null && getRoute()?.transport?.name == "Drive") {
            setZoomLevel(13.0)
        }
        val cameraPosition = CameraOptions.Builder().center(com.mapbox.geojson.Point.fromLngLat(
            center.longitude,
            center.latitude)).zoom(getZoomLevel()).bearing(-17.6)
            .build()

        getMapView().mapboxMap.setCamera(cameraPosition)
    }

}
