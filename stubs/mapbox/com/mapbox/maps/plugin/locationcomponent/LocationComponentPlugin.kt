/*
 * Stand-in for the map SDK's location component plugin and its settings. Nothing is drawn; the
 * settings and listeners are kept. While enabled, started (the map view's lifecycle) and allowed
 * the location permission, it takes the device's GPS fixes from LocationManager, as the real puck
 * follows the device: each fix goes to the position listeners, and its bearing, when it has one,
 * to the bearing listeners.
 */
package com.mapbox.maps.plugin.locationcomponent

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck
import com.mapbox.maps.plugin.LocationPuck2D
import java.util.concurrent.CopyOnWriteArraySet

data class LocationComponentSettings(
    var enabled: Boolean = false,
    var locationPuck: LocationPuck = LocationPuck2D()
)

class LocationComponentPlugin(private val mapView: MapView) {
    private val settings = LocationComponentSettings()
    private val positionListeners = CopyOnWriteArraySet<OnIndicatorPositionChangedListener>()
    private val bearingListeners = CopyOnWriteArraySet<OnIndicatorBearingChangedListener>()
    private var started = false
    private var listening = false

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val point = Point.fromLngLat(location.longitude, location.latitude)
            positionListeners.forEach { it.onIndicatorPositionChanged(point) }
            if (location.hasBearing()) {
                bearingListeners.forEach { it.onIndicatorBearingChanged(location.bearing.toDouble()) }
            }
        }

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    fun getSettings(): LocationComponentSettings = settings.copy()

    fun updateSettings(block: LocationComponentSettings.() -> Unit) {
        settings.block()
        updateLocationUpdates()
    }

    fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners.add(listener)
    }

    fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners.remove(listener)
    }

    fun addOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners.add(listener)
    }

    fun removeOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners.remove(listener)
    }

    fun onStart() {
        started = true
        updateLocationUpdates()
    }

    fun onStop() {
        started = false
        updateLocationUpdates()
    }

    private fun updateLocationUpdates() {
        val wanted = started && settings.enabled && PermissionsManager.areLocationPermissionsGranted(mapView.context)
        if (wanted == listening) return
        val locationManager = mapView.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
        try {
            if (wanted) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener, Looper.getMainLooper())
            } else {
                locationManager.removeUpdates(locationListener)
            }
            listening = wanted
        } catch (e: RuntimeException) {
            // No GPS provider, or the permission was taken back.
            Log.w("Mbgl-LocationComponent", "location updates unavailable: $e")
        }
    }
}
