/*
 * Shows a tour route on a Mapbox map inside a fragment, draws a pin for each stop and lines for
 * route progress, follows the device location, and sends dialog clicks on to the player or
 * download screens. onCreateView starts loading the map style. Only after it loads are the line
 * sources and layers added, the annotation managers created and the pins built. The progress lines
 * and the next-stop circle are rebuilt whenever a location-status intent arrives over the event
 * bus. Fused location updates run from onResume to onPause and feed onLocationChanged, which
 * recenters the camera while follow mode is on. Many methods read the route, playing index and
 * camera mode from the shared session object.
 */
package app.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.avast.android.dialogs.iface.ISimpleDialogListener
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.Value
import com.mapbox.common.TileDataDomain
import com.mapbox.common.TileRegion
import com.mapbox.common.TileRegionError
import com.mapbox.common.TileStore
import com.mapbox.geojson.Feature
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.OfflineManager
import com.mapbox.maps.ResourceOptions
import com.mapbox.maps.Style
import com.mapbox.maps.StylePack
import com.mapbox.maps.StylePackError
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.LocationIndicatorLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.CircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createCircleAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorBearingChangedListener
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.scalebar.scalebar

import java.util.ArrayList
import java.util.Locale

import me.solledor.android.R
import me.solledor.android.SolleDorApp
import me.solledor.android.activity.DownloadManagerActivity
import me.solledor.android.activity.IndoorPlayerActivity
import me.solledor.android.activity.PlayerActivity
import me.solledor.android.activity.SignUpActivity
import me.solledor.android.fragment.BaseFragment
import me.solledor.android.model.Tour
import me.solledor.android.model.TourLocation
import me.solledor.android.model.event.CommentList
import me.solledor.android.service.AppOverlayMusicPlayerService

import app.broadcast.ApiClient

import app.util.PriceTierCodes
import app.util.SolleDorUtils

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * Map fragment that can be subclassed. It acts as its own dialog, location, sensor and permission
 * listener, so the callbacks below arrive here. Subclasses hook in through onRouteLoaded and
 * onLocationIndexChanged and reach the map and stops through the protected accessors.
 */
open class RouteMapFragment : BaseFragment(),
        ISimpleDialogListener,
        LocationListener,
        SensorEventListener,
        PermissionsListener {

    /**
     * Each source id below feeds exactly one line layer in addRouteLayers. The background sources
     * carry the same geometry as their partner and are drawn wider underneath it, which gives the
     * line an outline.
     */
    private val bgSourceId = "GEOJSON_BG_SOURCE_ID"
    private val sourceId = "GEOJSON_SOURCE_ID"
    private val nextSourceId = "GEOJSON_NEXT_SOURCE_ID"
    private val notYetSourceId = "GEOJSON_NOT_YET_SOURCE_ID"
    private val notYetBgSourceId = "GEOJSON_NOT_YET_BG_SOURCE_ID"

    /**
     * Stroke layer under the full route line: 8 px wide against the route's 6 px, so 1 px of
     * stroke shows on each side.
     */
    private val fullRouteStrokeLayer = "FULL_ROUTE_STROKE_LAYER"
    private val fullRouteLayer = "FULL_ROUTE_LAYER"

    /**
     * Progress layers. They start with empty geometry and are filled or hidden by
     * updateRouteProgress and updateNotYetLayers.
     */
    private val nextLocationLayer = "NEXT_LOCATION_LAYER"
    private val notYetLocationLayer = "NOT_YET_LOCATION_LAYER"
    private val notYetBgLocationLayer = "NOT_YET_BG_LOCATION_LAYER"
    /**
     * A LocationIndicatorLayer, not a line layer. updateNextLocationIndicator moves it to the next
     * stop and sizes its accuracy circle.
     */
    private val circleLocationLayer = "CIRCLE_LOCATION_LAYER"

    /**
     * Default zoom, kept unless the route's transport supplies a non-zero zoom level (see
     * updateZoomLevel).
     */
    private var zoomLevel = 17.0
    /**
     * PREVIEW mode copies activeColor into lineColor, so the whole route is drawn in the active
     * colour.
     */
    private var activeColor = "#E22D3A"
    private var lineColor = "#C7CDD2"
    private var strokeColor = "#697886"

    /**
     * Index of the stop picked for playback, -1 for none. The 10001 neutral-button branch only
     * runs when it is between 0 and 2.
     */
    private var selectedIndex = -1

    // Custom properties
    private var showNextLayer = true
    /**
     * The three show flags and followMode start true, and initMode changes them from the
     * fragment's KEY_TYPE argument before any layer is built.
     */
    private var showNotYetLayer = true
    private var showIndicator = true
    /**
     * While true, onLocationChanged and the indicator position listener recenter the camera. Any
     * user pan clears it through disableFollow.
     */
    private var followMode = true

    /**
     * ACTIVE follows the user, PASSIVE does not, and PREVIEW shows only the full route with no
     * progress layers or indicator.
     */
    enum class Mode {
        ACTIVE, PASSIVE, PREVIEW
    }

    /**
     * Host activity captured in onAttach. The permission and dialog code dereferences it with !!,
     * so those paths need the fragment to be attached.
     */
    private var activity: Activity? = null
    private var locationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var locationRequest: LocationRequest? = null

    /**
     * A pan gesture starting on the map turns follow mode off. onMove returns false so the map
     * still handles the move itself.
     */
    private val moveListener = object : OnMoveListener {
        override fun onMoveBegin(detector: MoveGestureDetector) {
            disableFollow()
        }

        override fun onMove(detector: MoveGestureDetector): Boolean {
            return false
        }

        override fun onMoveEnd(detector: MoveGestureDetector) {
        }

    }

    /**
     * Rotates the camera to the puck's bearing. It is registered only while the session camera
     * mode is COMPASS (see the cameraMode observer and updateBearingListener).
     */
    private val bearingListener = OnIndicatorBearingChangedListener { applyBearing(this, it) }

    /**
     * Recenters on the puck while follow mode is on. It is attached only through
     * addPositionListener and detached by disableFollow and onDestroy.
     */
    private val positionListener = OnIndicatorPositionChangedListener { onIndicatorPosition(this, it) }

    private var sensorManager: SensorManager? = null
    /**
     * Magnetic declination worked out from the latest fix in onLocationChanged.
     */
    private var declination = 0f

    private var permissionsManager: PermissionsManager? = null
    private var pointAnnotationManager: PointAnnotationManager? = null
    private var annotationPlugin: AnnotationPlugin? = null
    private var locationComponent: LocationComponentPlugin? = null
    private var currentRoute: Tour? = null
    private var style: Style? = null
    private var mode: Mode? = null
    private var offlineManager: OfflineManager? = null
    private var pitchEnabled = false
    private var routeName: String? = null
    private var bearing = 0f
    private var mapView: MapView? = null
    private var savedState: Bundle? = null
    /**
     * Own copy of the fragment arguments, taken in onCreate before initMode reads it.
     */
    private var arguments: Bundle? = null
    /**
     * Index of the stop that startPlayer and startMusicService open. It is set from selectedIndex
     * before the 10001 playback path.
     */
    private var playerIndex: Int = 0
    override fun bindData(data: Any) {}

    override fun loadData() {
        Timber.tag(TAG).i("[invalidate]:...")
    }

    open fun onRouteLoaded() {}

    open fun onLocationIndexChanged(index: Int) {}

    /**
     * Eases the camera to the stop at currentIndex, which reloadLocations sets. It does nothing
     * until a status event has moved currentIndex off -1, and moveCameraTo also turns follow mode
     * off.
     */
    protected fun moveToCurrentLocation() {
        val tour = session.currentRoute ?: return
        if (tour.locations == null) return
        if (tour.locations.size >= currentIndex && currentIndex > -1) {
            val location = tour.locations[currentIndex]
            val point = Point.fromLngLat(location.longitude, location.latitude)
            moveCameraTo(point)
        }
    }

    /**
     * The target is the session's next play index, but the move only happens once currentIndex is
     * set. A bad index or a missing route throws inside the try and is only printed.
     */
    fun moveToNextLocation() {
        try {
            val location = session.currentRoute.locations[session.nextPlayIndex]
            if (currentIndex > -1) {
                val point = Point.fromLngLat(location.longitude, location.latitude)
                moveCameraTo(point)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Eases to the session's last stored fix without changing follow mode. enableFollow and
     * onLocationChanged both use it.
     */
    private fun moveToLastKnownLocation() {
        val location = session.lastKnownLocation
        if (mapView != null) {
            val mapboxMap = mapView!!.getMapboxMap()
            val position = CameraOptions.Builder().center(Point.fromLngLat(location.longitude, location.latitude)).build()
            mapboxMap.easeTo(position)
        }
    }

    /**
     * Any programmatic move to a point drops follow mode first, so the next location fix does not
     * pull the camera back to the user.
     */
    private fun moveCameraTo(point: Point) {
        if (mapView != null) {
            disableFollow()
            val mapboxMap = mapView!!.getMapboxMap()
            val position = CameraOptions.Builder().center(point).build()
            mapboxMap.easeTo(position)
        }
    }

    /**
     * True only for a route that is neither purchased nor free while the user holds at least one
     * credit. It picks between the credit dialog and the download screen in
     * onNegativeButtonClicked.
     */
    private fun canPurchaseWithCredits(): Boolean {
        val currentRoute = session.currentRoute
        return !currentRoute.isPurchased && !currentRoute.isFree && session.swfCredits > 0
    }

    /**
     * Reads KEY_TYPE from the stored arguments. Missing or empty means ACTIVE. Any other text must
     * match an enum name exactly, because Mode.valueOf throws IllegalArgumentException otherwise,
     * for example on "active".
     */
    private fun initMode() {
        val fragmentArguments = this.arguments
        val mode = if (fragmentArguments != null) fragmentArguments.getString("KEY_TYPE") else null

        this.mode = when {
            TextUtils.isEmpty(mode) -> Mode.ACTIVE
            mode != null -> Mode.valueOf(mode)
            else -> null
        }

        // Every branch sets followMode. PREVIEW also recolours the route and switches off the
        // next, not-yet and indicator drawing, so the update methods below return early for it.
        when (this.mode) {
            Mode.ACTIVE -> {
                followMode = true
            }
            Mode.PASSIVE -> {
                followMode = false
            }
            Mode.PREVIEW -> {
                lineColor = activeColor
                showNextLayer = false
                showNotYetLayer = false
                showIndicator = false
                followMode = false
            }
            null -> {
            }
        }
    }

    /**
     * Opens the stop at playerIndex in the player. The location is also stored as the session's
     * current location, and reloadPlayer=true goes along with the id, index and clip URL.
     */
    private fun startPlayer() {
        val tour = session.currentRoute
        val location = tour.locations[playerIndex]
        val bundle = Bundle()
        session.currentLocation = location
        bundle.putBoolean("reloadPlayer", true)
        bundle.putString("id", location.id)
        bundle.putInt("index", location.index)
        bundle.putString("clipUrl", location.clipUrl)
        val sections = tour.sections
        // Indoor tours that have at least one section go to the indoor player. All other tours,
        // including indoor ones without sections, go to the regular player.
        if (tour.isIndoor && sections != null && sections.size > 0) {
            val intent = Intent(context, IndoorPlayerActivity::class.java)
            intent.putExtras(bundle)
            requireActivity().startActivity(intent)
        } else {
            val intent = Intent(context, PlayerActivity::class.java)
            intent.putExtras(bundle)
            requireActivity().startActivity(intent)
        }
    }

    @Synchronized
    private fun initLocationRequest() {
        createLocationRequest()
    }

    /**
     * Interval and fastest interval of 0 ask for fixes as often as the provider can give them, at
     * high accuracy. startLocationUpdates reads this request.
     */
    private fun createLocationRequest() {
        locationRequest = LocationRequest.create()
        locationRequest!!.interval = 0
        locationRequest!!.fastestInterval = 0
        locationRequest!!.priority = Priority.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Moves the indicator circle to the stop after index. For example, index 2 of 5 stops targets
     * stop 3. Nothing happens for the last stop, before the style loads, or in PREVIEW.
     */
    private fun updateNextLocationIndicator(index: Int) {
        if (locations.isEmpty()) return
        if (style == null) return
        if (!(index + 1 < locations.size)) return
        if (!showIndicator) return

        val location = locations[index + 1]

        try {
            // The circle radius is the stop's GPS trigger radius. Manual voice stops get 0, so no
            // circle area is drawn for them.
            var radius = location.gpsTriggerRadius.toDouble()
            if (location.locationType.equals("voice_manual"))
                radius = 0.0

            // A missing or differently typed layer makes the cast throw. That is caught below and
            // only printed.
            val indicatorLayer = style?.getLayer(circleLocationLayer)
            val layer = indicatorLayer as LocationIndicatorLayer
            layer.accuracyRadius(radius)
            layer.location(listOf(location.latitude, location.longitude, 0.0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds all route sources and layers once the style is loaded. Layers are added bottom to top
     * in call order: stroke, full route, not-yet background, not-yet, next segment, then the
     * indicator. A route without coordinates adds nothing.
     */
    private fun addRouteLayers() {
        val style = style ?: return

        val currentRoute = session.currentRoute
        val coordinates = currentRoute.coordinates ?: return
        val geojsonPoints = ArrayList<com.mapbox.geojson.Point>()

        // Route coordinates are stored as [lat, lng] and swapped for GeoJSON. For example, [48.1,
        // 11.5] becomes the point lng 11.5, lat 48.1.
        for (coordinate in coordinates)
            geojsonPoints.add(com.mapbox.geojson.Point.fromLngLat(coordinate[1], coordinate[0]))

        style.addSource(geoJsonSource(bgSourceId) {
            feature(Feature.fromGeometry(LineString.fromLngLats(geojsonPoints)))
        })

        //Full stroke layer
        style.addLayer(LineLayer(fullRouteStrokeLayer, bgSourceId).lineCap(LineCap.ROUND)
                .lineJoin(LineJoin.ROUND)
                .lineWidth(8.0)
                .lineColor(Color.parseColor(strokeColor)))


        style.addSource(geoJsonSource(sourceId) {
            feature(Feature.fromGeometry(LineString.fromLngLats(geojsonPoints)))
        })

        //Full route layer
        style.addLayer(LineLayer(fullRouteLayer, sourceId).lineCap(LineCap.ROUND)
                .lineJoin(LineJoin.ROUND)
                .lineWidth(6.0)
                .lineColor(Color.parseColor(lineColor)))

        // The three progress sources start as empty line strings so their layers exist from the
        // start. updateRouteProgress later swaps in real geometry.
        style.addSource(geoJsonSource(notYetBgSourceId) {
            feature(Feature.fromGeometry(LineString.fromLngLats(ArrayList<com.mapbox.geojson.Point>())))
        })

        //Not Yet Locations Background
        style.addLayer(LineLayer(notYetBgLocationLayer, notYetBgSourceId)
                .lineCap(LineCap.ROUND)
                .lineJoin(LineJoin.ROUND)
                .lineWidth(8.0)
                .lineGapWidth(0.0)
                .lineColor(activeColor))

        style.addSource(geoJsonSource(notYetSourceId) {
            feature(Feature.fromGeometry(LineString.fromLngLats(ArrayList<com.mapbox.geojson.Point>())))
        })

        //Not Yet Locations
        style.addLayer(LineLayer(notYetLocationLayer, notYetSourceId)
                .lineCap(LineCap.ROUND)
                .lineJoin(LineJoin.ROUND)
                .lineWidth(6.0)
                .lineGapWidth(0.0)
                .lineColor("#F4C5C8"))

        style.addSource(geoJsonSource(nextSourceId) {
            feature(Feature.fromGeometry(LineString.fromLngLats(ArrayList<com.mapbox.geojson.Point>())))
        })

        //Next Location
        style.addLayer(LineLayer(nextLocationLayer, nextSourceId).lineCap(LineCap.ROUND)
                .lineJoin(LineJoin.ROUND)
                .lineWidth(8.0)
                .lineGapWidth(0.0)
                .lineColor(Color.RED))

        //Location indicator circle
        style.addLayer(LocationIndicatorLayer(circleLocationLayer)
                .accuracyRadiusColor(Color.RED)
                .locationIndicatorOpacity(0.09))
    }

    /**
     * Reused options list. It is cleared on each rebuild so pins do not pile up across status
     * events.
     */
    private val annotationOptions = ArrayList<PointAnnotationOptions>()

    /**
     * Rebuilds every stop pin from the session route. It runs after the style loads and again on
     * each location-status event. It needs initPointAnnotations to have run and returns silently
     * otherwise.
     */
    private fun createLocationAnnotations() {
        pointAnnotationManager?: return

        pointAnnotationManager!!.deleteAll()

        annotationOptions.clear()

        val currentRoute = session.currentRoute

        // The locations field must be refreshed before the loop, because updateRouteProgress and
        // updateNextLocationIndicator below read its size.
        locations = currentRoute.locations
        val lastIndex = locations.size - 1

        for (index in locations.indices) {
            val location = locations[index]
            var pin = 0
            var imageId: Int
            var image: Bitmap

            // The currently playing stop also drives the progress lines and the next-stop circle,
            // so they refresh only when that index falls inside the route.
            if (session.currentPlayingIndex == index) {
                updateRouteProgress(index)
                updateNextLocationIndicator(index)
            }

            // The first and last stops get start and finish icons, with a separate variant while
            // they are playing. Middle stops pick an icon from playStatus and whether the stop
            // plays automatically.
            if (index == 0) {
                imageId = if (session.currentPlayingIndex == 0) R.drawable.audio_signal_start else R.drawable.start_audio_signal
            } else if (index == lastIndex) {
                imageId = if (session.currentPlayingIndex == lastIndex) R.drawable.current_audio_signal_finish else R.drawable.audio_signal_finish
            } else {
                val playStatus = location.playStatus
                when (playStatus) {
                    0 -> {
                        if (location.locationType.equals("voice_auto"))
                            imageId = R.drawable.audio_signal_auto
                        else
                            imageId = R.drawable.audio_signal_not_played
                    }
                    1 -> {
                        if (location.locationType.equals("voice_auto"))
                            imageId = R.drawable.audio_signal_auto_done
                        else
                            imageId = R.drawable.audio_signal_not_played_done
                    }
                    // Statuses 2 to 4 show a timer icon, except on the stop now playing, which
                    // shows the done icon.
                    2, 3, 4 -> {
                        imageId = if (location.locationType.equals("voice_auto")) R.drawable.audio_signal_auto_with_timer else R.drawable.audio_signal_not_played_timer
                        if (session.currentPlayingIndex == index) {
                            imageId = if (location.locationType.equals("voice_auto")) R.drawable.audio_signal_auto_done else R.drawable.audio_signal_not_played_done
                        }
                    }
                    else -> {
                        imageId = R.drawable.audio_signal_auto
                    }
                }
            }

            pin = imageId

            image = BitmapFactory.decodeResource(requireContext().resources, pin)

            // The stop index is stored as pin data by parsing its decimal text into a JSON number,
            // for example 3 becomes 3. The click listener reads it back with asInt.
            val pointAnnotationOptions = PointAnnotationOptions()
                    .withPoint(Point.fromLngLat(location.longitude, location.latitude))
                    .withData(Gson().fromJson(index.toString(), JsonElement::class.java))
                    .withIconImage(image)

            annotationOptions.add(pointAnnotationOptions)

        }//for loop

        pointAnnotationManager?.create(annotationOptions)

    }

    /**
     * Sets the progress lines for the playing stop. With 5 stops: index 2 shows the next segment
     * and the not-yet lines; index 3 shows the next segment only, since 3 < 3 fails; index 4 hides
     * both.
     */
    private fun updateRouteProgress(index: Int) {
        val style = style ?: return

        if (!showNextLayer) return

        val locationCount = locations.size

        if (index < locationCount - 1) {
            // A layer hidden by an earlier call is made visible again before its source is
            // updated.
            val nextLocationLayer = style.getLayer(nextLocationLayer)

            if (nextLocationLayer != null && nextLocationLayer.visibility == Visibility.NONE) {
                nextLocationLayer.visibility(Visibility.VISIBLE)
            }

            val nextSource = style.getSourceAs<GeoJsonSource>(nextSourceId)
            nextSource?.feature(Feature.fromGeometry(LineString.fromLngLats(getCurrentPathPoints(index))))

        } else {
            hideNextLayer()
        }

        if (index < locationCount - 2) {
            updateNotYetLayers(index)
        } else {
            hideNotYetLayers()
        }

    }

    /**
     * Shows both not-yet layers and fills them with the path from the stop after index to the end
     * of the route. Both sources get the same points, so the background stays under the foreground
     * line.
     */
    private fun updateNotYetLayers(index: Int) {
        val style = style ?: return

        if (!showNotYetLayer) return

        val nextLocationLayer = style.getLayer(notYetLocationLayer)

        if (nextLocationLayer != null && nextLocationLayer.visibility == Visibility.NONE) {
            nextLocationLayer.visibility(Visibility.VISIBLE)
        }

        val nextLocationBgLayer = style.getLayer(notYetBgLocationLayer)
        if (nextLocationBgLayer != null && nextLocationBgLayer.visibility == Visibility.NONE) {
            nextLocationBgLayer.visibility(Visibility.VISIBLE)
        }

        val notYetSource = style.getSourceAs<GeoJsonSource>(notYetSourceId)
        notYetSource?.feature(Feature.fromGeometry(LineString.fromLngLats(getNextPathPoints(index))))

        val notYetBgSource = style.getSourceAs<GeoJsonSource>(notYetBgSourceId)
        notYetBgSource?.feature(Feature.fromGeometry(LineString.fromLngLats(getNextPathPoints(index))))
    }

    /**
     * Joins the nextCoordinates of every stop after index into one list, with each [lat, lng] pair
     * swapped. Stops with no coordinates add nothing, so the line just jumps over them.
     */
    private fun getNextPathPoints(index: Int): List<Point> {
        val points = ArrayList<Point>()

        if (!showNotYetLayer) return points

        val route = session.currentRoute

        if (route != null) {
            if (index >= route.locations.size) {
                return points
            }

            val locations = route.locations
            // Near the end of the route, the path is only the last stop, as a one-point line.
            if (index >= locations.size - 2) {
                val lastLocation = locations[locations.size - 1]
                points.add(Point.fromLngLat(lastLocation.longitude, lastLocation.latitude))
                return points
            }

            for (i in index + 1 until locations.size) {
                val location = locations[i]
                val nextCoordinates: Array<DoubleArray>? = location.nextCoordinates
                if (nextCoordinates != null) {
                    for (coordinates in nextCoordinates) {
                        points.add(Point.fromLngLat(coordinates[1], coordinates[0]))
                    }
                }
            }
        }

        return points
    }


    /**
     * Returns the segment leaving the stop at index, taken from that stop's own nextCoordinates
     * with [lat, lng] swapped. The last stop gets a single point at its own position.
     */
    private fun getCurrentPathPoints(index: Int): List<Point> {
        val points = ArrayList<Point>()

        if (!showNextLayer) return points

        val route = session.currentRoute

        if (route != null) {
            if (index >= route.locations.size) {
                return points
            }

            val locations = route.locations

            val location = locations[index]
            if (index == locations.size - 1) {
                points.add(Point.fromLngLat(location.longitude, location.latitude))
                return points
            }

            val nextCoordinates: Array<DoubleArray>? = location.nextCoordinates

            if (nextCoordinates != null) {
                var i = 0
                while (i < nextCoordinates.size) {
                    points.add(Point.fromLngLat(nextCoordinates[i][1], nextCoordinates[i][0]))
                    i++
                }
            }
        }

        return points
    }

    /**
     * The circle manager is created here but is only kept in a field.
     */
    private fun initCircleAnnotations() {
        circleAnnotationManager = annotationPlugin?.createCircleAnnotationManager()
    }

    /**
     * Sets up the user puck only when location permission is already granted, and never for the
     * Continuous playing type. Walking routes enable the component with top, bearing and shadow
     * images. Other transports swap in smaller images without setting enabled here.
     */
    private fun updateLocationPuck() {
        if (session.playingType.equals("Continuous", ignoreCase = true)) return

        if (mapView == null) return

        val transport = currentRoute?.transport

        if (transport != null && transport.name != null && transport.name == "Walk") {
            if (PermissionsManager.areLocationPermissionsGranted(requireContext())) {
                locationComponent = mapView!!.location
                locationComponent?.updateSettings {
                    enabled = true
                    // The puck scale grows linearly with zoom, from 0.6 at zoom 0 to 1.0 at zoom
                    // 20. At zoom 10 it is 0.8.
                    locationPuck = LocationPuck2D(
                            topImage = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_location_accuracy_32),
                            bearingImage = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_location_bearing_32),
                            shadowImage = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_location_shadow),
                            scaleExpression = interpolate {
                                linear()
                                zoom()
                                stop {
                                    literal(0.0)
                                    literal(0.6)
                                }
                                stop {
                                    literal(20.0)
                                    literal(1.0)
                                }
                            }.toJson()
                    )
                }
            }
        } else {
            if (PermissionsManager.areLocationPermissionsGranted(requireContext())) {
                locationComponent = mapView!!.location
                locationComponent?.updateSettings {
                    locationPuck = LocationPuck2D(
                            bearingImage = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_location_16),
                            shadowImage = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_location_shadow_16),
                            scaleExpression = interpolate {
                                linear()
                                zoom()
                                stop {
                                    literal(0.0)
                                    literal(0.6)
                                }
                                stop {
                                    literal(20.0)
                                    literal(1.0)
                                }
                            }.toJson()
                    )
                }
            }
        }
    }

    /**
     * Must run after the style loads and before createLocationAnnotations. A pin click posts a
     * select-location intent with the pin's index on the app event bus, and returns false so the
     * click is not treated as consumed.
     */
    private fun initPointAnnotations() {
        pointAnnotationManager = annotationPlugin!!.createPointAnnotationManager()
        pointAnnotationManager!!.addClickListener(OnPointAnnotationClickListener { pointAnnotation ->
            val data = pointAnnotation.data
            if (data != null) {
                val index = data.asInt
                val intent = Intent("me.solledor.android.service.task.action.BROADCAST_SELECT_LOCATION")
                intent.putExtra("index", index)
                ApiClient.eventBus.post(intent)
            }
            false
        })
    }

    /**
     * Hiding keeps the source data. updateRouteProgress makes the layer visible again when the
     * index moves back before the last stop.
     */
    private fun hideNextLayer() {
        val style = style ?: return

        val layer = style.getLayer(nextLocationLayer)

        if (layer != null)
            layer.visibility(Visibility.NONE)
    }

    private fun hideNotYetLayers() {
        val style = style ?: return

        val layer = style.getLayer(notYetLocationLayer)
        if (layer != null)
            layer.visibility(Visibility.NONE)

        val bgLayer = style.getLayer(notYetBgLocationLayer)
        if (bgLayer != null)
            bgLayer.visibility(Visibility.NONE)
    }

    /**
     * Turns follow mode back on and jumps to the last fix. It does not re-add the position
     * listener. Subclasses do that through addPositionListener.
     */
    open fun enableFollow() {
        followMode = true
        moveToLastKnownLocation()
    }

    /**
     * Posting NONE to cameraMode also fires the observer in onCreateView, which removes the
     * bearing listener, so leaving follow mode ends compass rotation too. postValue delivers that
     * value asynchronously.
     */
    fun disableFollow() {
        session.cameraMode.postValue("NONE")
        followMode = false
        if (mapView == null) return
        mapView!!.location.removeOnIndicatorPositionChangedListener(positionListener)
    }

    /**
     * COMPASS registers the bearing listener on the stored location component, so nothing is added
     * if updateLocationPuck never set one. Every other mode removes it from the map's location
     * plugin.
     */
    private fun updateBearingListener(mode: PriceTierCodes.Mode) {
        if (mode == PriceTierCodes.Mode.COMPASS) {
            if (locationComponent != null) {
                locationComponent!!.addOnIndicatorBearingChangedListener(bearingListener)
            }
        } else {
            if (mapView != null) {
                mapView!!.location.removeOnIndicatorBearingChangedListener(bearingListener)
            }
        }
    }

    private fun addMoveListener() {
        if (mapView != null) {
            mapView!!.gestures.addOnMoveListener(moveListener)
        }
    }

    /**
     * Asks the overlay music service to select and reload the stop at playerIndex, instead of
     * opening a player screen.
     */
    private fun startMusicService() {
        val musicPlayerServiceIntent = Intent(getActivity(), AppOverlayMusicPlayerService::class.java)
        musicPlayerServiceIntent.action = "me.solledor.android.service.task.action.REQUEST_TO_MEDIA_SELECT"
        musicPlayerServiceIntent.putExtra("reloadPlayer", true)
        musicPlayerServiceIntent.putExtra("index", playerIndex)
        requireActivity().startService(musicPlayerServiceIntent)
    }


    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context is not an Activity.
        activity = context as Activity
    }

    /**
     * The order matters: the arguments are copied before initMode reads them, and the location
     * callback and request are built before onResume can start updates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        arguments = getArguments()

        initMode()

        locationClient = getActivity()?.let { LocationServices.getFusedLocationProviderClient(it) }

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Every fix in a batch goes through onLocationChanged in order, so the last one
                // ends up as the session's last known location.
                for (location in locationResult.locations) {
                    this@RouteMapFragment.onLocationChanged(location)
                }
            }
        }

        initLocationRequest()

        // Accelerometer events arrive in onSensorChanged until onDestroy unregisters this
        // listener.
        sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager!!.registerListener(this, sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * With no container, no view is created and none of the map setup below runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        container ?: return null

        currentRoute = session.currentRoute

        val view = inflater.inflate(R.layout.fragment_route_map, container, false)
        mapView = view.findViewById(R.id.mapView)
        annotationPlugin = mapView!!.annotations

        // Done before the style loads. The puck and move listener depend only on the map view.
        updateLocationPuck()

        addMoveListener()
        updateZoomLevel()

        // Driving routes start tilted. updatePitch applies 45 degrees, while other transports keep
        // 0.
        currentRoute?.let {
            if (it.transport != null && it.transport?.name != null && it.transport?.name == "Drive") {
                pitchEnabled = true
            }
        }

        updatePitch()
        // Load the map style, then add the route layers and annotations
        mapView!!.getMapboxMap().loadStyleUri(getString(R.string.mapbox_style_solledor)) { style ->
            this@RouteMapFragment.style = style
            // Sources and layers must exist before the pins are built, because
            // createLocationAnnotations updates the progress layers for the playing stop.
            // onRouteLoaded runs last so subclasses see a finished map.
            addRouteLayers()
            initPointAnnotations()
            initCircleAnnotations()
            createLocationAnnotations()
            onRouteLoaded()
        }

        mapView!!.scalebar.enabled = false

        mapView!!.compass.updateSettings {
            enabled = true
            position = Gravity.TOP or Gravity.RIGHT
        }

        // A tile store is created and given the access token on every view creation. When offline,
        // it backs an offline manager whose stored style packs and tile regions are only logged.
        val tileStore = TileStore.create()
        tileStore.setOption("mapbox-access-token", TileDataDomain.MAPS, Value(getString(R.string.mapbox_access_token)))

        if (!SolleDorUtils.isNetworkConnected(requireContext())) {
            val resourceOptions = ResourceOptions.Builder()
                    .accessToken(getString(R.string.mapbox_access_token))
                    .tileStore(tileStore)
                    .build()
            offlineManager = OfflineManager(resourceOptions)
            offlineManager!!.getAllStylePacks { expectedStylePacks -> logStylePacks(expectedStylePacks) }
            tileStore.getAllTileRegions { expectedTileRegions -> logTileRegions(expectedTileRegions) }
        }

        // The observer is tied to the fragment's view lifecycle. COMPASS adds
        // the bearing listener and every other non-empty mode removes it.
        session.cameraMode.observe(viewLifecycleOwner, Observer { mode ->
            if (TextUtils.isEmpty(mode)) return@Observer

            if (mode.equals(PriceTierCodes.Mode.COMPASS.toString(), ignoreCase = true)) {
                updateBearingListener(PriceTierCodes.Mode.COMPASS)
            } else {
                updateBearingListener(PriceTierCodes.Mode.NONE)
            }
        })

        return view
    }

    /**
     * Undoes the registrations made in onStart, onCreateView and onCreate, so the event bus, map
     * plugins and sensor service stop calling into this fragment.
     */
    override fun onDestroy() {
        if (ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.unregister(this)
        }

        if (mapView != null) {
            mapView!!.location
                    .removeOnIndicatorBearingChangedListener(bearingListener)
            mapView!!.location
                    .removeOnIndicatorPositionChangedListener(positionListener)
            mapView!!.gestures.removeOnMoveListener(moveListener)
        }

        if (sensorManager != null) {
            sensorManager!!.unregisterListener(this)
        }

        super.onDestroy()
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>) {
        Toast.makeText(context, R.string.user_location_permission_explanation, Toast.LENGTH_LONG).show()
    }

    /**
     * Stores each fix as the session's last known location and works out the magnetic declination
     * there. The camera follows only while follow mode is on and the camera mode is NONE. A null
     * camera mode fails the comparison, so there is no follow then.
     */
    override fun onLocationChanged(location: Location) {
        Timber.tag(TAG).d("new location updated : $location")
        session.lastKnownLocation = location

        val geomagneticField = GeomagneticField(
                location.latitude.toFloat(),
                location.longitude.toFloat(),
                location.altitude.toFloat(),
                System.currentTimeMillis())

        declination = geomagneticField.declination
        bearing = 0f

        if (followMode && session.cameraMode.value.equals("NONE", ignoreCase = true)) {
            moveToLastKnownLocation()
        }

        // Posts a new CommentList event on the app event bus for every fix.
        ApiClient.eventBus.post(CommentList())
    }

    /**
     * Code 10006 opens the download screen without credit use. Code 10001 checks, in this order,
     * network, login, then whether credits can pay. Each failing check stops at its own screen or
     * toast.
     */
    override fun onNegativeButtonClicked(requestCode: Int) {
        if (requestCode == 10006) {
            val bundle = Bundle()
            bundle.putInt("downloadType", 2)
            bundle.putBoolean("swfCreditUsage", false)
            val tourDownloadIntent = Intent(getActivity(), DownloadManagerActivity::class.java)
            tourDownloadIntent.putExtras(bundle)
            startActivity(tourDownloadIntent)

        } else if (requestCode == 10001) {
            if (!SolleDorUtils.isNetworkConnected(activity)) {
                SolleDorUtils.showNoInternetToast(activity)
                return
            }

            if (!session.isLoggedIn) {
                val loginIntent = Intent(activity, SignUpActivity::class.java)
                val bundle = Bundle()
                bundle.putInt("startFrom", 1)
                loginIntent.putExtras(bundle)
                activity!!.startActivity(loginIntent)
                return
            }

            if (!canPurchaseWithCredits()) {
                val liveAudioPurchaseIntent = Bundle()
                liveAudioPurchaseIntent.putInt("downloadType", 2)
                val liveAudioPurchaseIntent1 = Intent(activity, DownloadManagerActivity::class.java)
                liveAudioPurchaseIntent1.putExtras(liveAudioPurchaseIntent)
                activity!!.startActivity(liveAudioPurchaseIntent1)
            } else {
                val message = String.format(getString(R.string.pay_swf_live_audio_message), routeName)
                val positiveButton = getString(R.string.buy_for_amount)
                val title = getString(R.string.add_to_swf_credits)
                val negativeButton = String.format(getString(R.string.pay_with_credits), session.swfCredits, routeName)
                // The credit dialog is shown with request code 10006, so its button clicks come
                // back to the 10006 branches here and in onNeutralButtonClicked.
                SolleDorUtils.showSimpleDialog(
                        this.getActivity(),
                        this,
                        title,
                        negativeButton,
                        positiveButton,
                        message,
                        getString(R.string.cancel),
                        10006
                )

            }

        }
    }

    /**
     * Code 10000 plays the stop at playerIndex, through the music service when the app reports the
     * player activity, otherwise by opening a player screen. Code 10006 opens downloads with
     * credit use on.
     */
    override fun onNeutralButtonClicked(requestCode: Int) {
        if (requestCode == 10000) {
            val app = requireActivity().applicationContext as SolleDorApp

            if (app.isPlayerActivity()) {
                startMusicService()
            } else {
                startPlayer()
            }

        } else if (requestCode == 10001) {
            val app = requireActivity().applicationContext as SolleDorApp
            val currentRoute = session.currentRoute

            // Before playing the selected stop, its clip URL is checked. Error dialogs use code
            // -10000, which none of these handlers match, so their buttons do nothing here.
            if (selectedIndex != -1 && selectedIndex <= 2) {
                val clipUrl = currentRoute.locations[selectedIndex].clipUrl

                if (clipUrl == null) {
                    val playerErrorMessage = getString(R.string.play_error_message)
                    val prelistingMessage = getString(R.string.ok)
                    SolleDorUtils.showSimpleDialog(
                            getActivity(), this,
                            null,
                            playerErrorMessage,
                            prelistingMessage,
                            null,
                            null,
                            -10000)
                    return
                }

                // Trimming drops every character up to space, control characters included. For
                // example, "  " becomes empty and shows the second error. The purchase placeholder
                // text returns without a dialog.
                val strippedUrl = clipUrl.trim { it <= ' ' }
                if (strippedUrl.length == 0 || strippedUrl.lowercase(Locale.getDefault()) == "purchase route to access") {
                    if (strippedUrl.length == 0) {
                        val playerErrorMessage = getString(R.string.play_error_message_2)
                        val prelistingMessage = getString(R.string.ok)
                        SolleDorUtils.showSimpleDialog(
                                getActivity(), this,
                                null,
                                playerErrorMessage,
                                prelistingMessage,
                                null,
                                null,
                                -10000)
                    }
                    return
                } else {
                    if (!URLUtil.isValidUrl(clipUrl)) {
                        val playerErrorMessage = getString(R.string.play_error_message_3)
                        val prelistingMessage = getString(R.string.ok)
                        SolleDorUtils.showSimpleDialog(
                                getActivity(), this,
                                null,
                                playerErrorMessage,
                                prelistingMessage,
                                null,
                                null,
                                -10000)
                        return
                    }
                }

                playerIndex = selectedIndex
                if (app.isPlayerActivity()) {
                    startMusicService()
                    return
                } else {
                    startPlayer()
                    return
                }

            }
        } else if (requestCode == 10006) {
            val bundle = Bundle()
            bundle.putInt("downloadType", 2)
            bundle.putBoolean("swfCreditUsage", true)
            val tourDownloadIntent = Intent(getActivity(), DownloadManagerActivity::class.java)
            tourDownloadIntent.putExtras(bundle)
            startActivity(tourDownloadIntent)
        }
    }

    /**
     * Pairs with onResume so location updates run only while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    override fun onPermissionResult(granted: Boolean) {}

    override fun onPositiveButtonClicked(requestCode: Int) {
    }

    /**
     * Code 12 is the code used by startLocationUpdates. Once fine location is granted, updates
     * start here. The result is then also forwarded to the permissions manager if one is set.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 12 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val permissionLocation = ContextCompat.checkSelfPermission(
                    activity!!,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            )

            if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates()
            }
        }

        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * Updates start on every resume. If something is playing, a status intent is posted on the
     * event bus. This fragment registered in onStart, so its own reloadLocations receives it and
     * rebuilds the pins.
     */
    override fun onResume() {
        super.onResume()

        Timber.tag(TAG).i("[onResume]:")
        startLocationUpdates()

        if (session.currentPlayingIndex == -1) return

        val intent = Intent("me.solledor.android.service.task.action.BROADCAST_LOCATION_STATUS")
        intent.putExtra("index", session.currentPlayingIndex)
        ApiClient.eventBus.post(intent)
    }

    override fun onSensorChanged(event: SensorEvent) {
    }

    override fun onStart() {
        super.onStart()
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this)
        }
    }

    open fun togglePitch() {
        pitchEnabled = !pitchEnabled
        updatePitch()
    }

    /**
     * Pitch is 45 degrees when enabled and 0 otherwise. It is applied through a post on the map
     * view so it runs on the view's thread. A null map view throws before the post and is only
     * printed.
     */
    open fun updatePitch() {
        var pitchValue = 0.0
        if (pitchEnabled) pitchValue = 45.0

        try {
            mapView!!.post {
                applyPitch(this@RouteMapFragment, pitchValue)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var currentIndex = -1

    /**
     * Event-bus handler for location-status intents. Other actions are ignored. A missing index
     * extra becomes 0, which is then used as the current stop.
     */
    @Subscribe
    fun reloadLocations(intent: Intent) {
        if (intent.action == "me.solledor.android.service.task.action.BROADCAST_LOCATION_STATUS") {
            val index = intent.getIntExtra("index", 0)
            currentIndex = index
            createLocationAnnotations()
            onLocationIndexChanged(index)
        }
    }

    /**
     * Takes the transport's zoom level only when it is present and non-zero. Otherwise the 17.0
     * default, or a value from setZoomLevel, stays.
     */
    open fun updateZoomLevel() {
        if (currentRoute?.transport == null) return
        if (currentRoute?.transport?.zoomLevel == null) return
        if (currentRoute?.transport?.zoomLevel == 0.0) return

        zoomLevel = currentRoute?.transport?.zoomLevel!!
    }

    /**
     * Without fine location permission, it only requests it with code 12 and returns.
     * onRequestPermissionsResult calls back here once it is granted. Updates are delivered on the
     * main looper, so onLocationChanged runs on the UI thread.
     */
    protected fun startLocationUpdates() {
        Timber.tag(TAG).d("===== start location update")

        val permissionLocation = ContextCompat.checkSelfPermission(activity!!, "android.permission.ACCESS_FINE_LOCATION")

        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf("android.permission.ACCESS_FINE_LOCATION"),
                    12
            )
        } else if (locationRequest != null && locationCallback != null) {
            if (locationClient != null) {
                locationClient!!.requestLocationUpdates(
                        locationRequest!!,
                        locationCallback!!,
                        Looper.getMainLooper()
                )
            }
        }
    }

    /**
     * Removes only the callback made in onCreate. It is a no-op if onCreate never built it.
     */
    protected fun stopLocationUpdates() {
        Timber.tag(TAG).d("===== stop location update")
        if (locationCallback == null || locationClient == null) return
        locationClient!!.removeLocationUpdates(locationCallback!!)
    }

    /**
     * Starts camera follow on puck movement. It needs updateLocationPuck to have set the location
     * component first.
     */
    protected fun addPositionListener() {
        if (locationComponent == null) return
        locationComponent!!.addOnIndicatorPositionChangedListener(positionListener)
    }

    protected fun getRoute(): Tour? {
        return currentRoute
    }

    /**
     * Stops of the current route. createLocationAnnotations refreshes them and subclasses can
     * replace them. The progress and indicator updates read their size.
     */
    private var locations: List<TourLocation> = ArrayList()
    private var circleAnnotationManager: CircleAnnotationManager? = null

    protected fun setLocations(locations: List<TourLocation>) {
        this.locations = locations
    }

    protected fun getLocations(): List<TourLocation> {
        return this.locations
    }

    /**
     * Throws instead of returning null when called before onCreateView has found the map view.
     */
    protected fun getMapView(): MapView {
        return this.mapView ?: throw UninitializedPropertyAccessException("lateinit property mMapView has not been initialized")
    }

    protected fun setMapView(mapView: MapView) {
        this.mapView = mapView
    }

    protected fun getZoomLevel(): Double {
        return zoomLevel
    }

    protected fun setZoomLevel(zoomLevel: Double) {
        this.zoomLevel = zoomLevel
    }

    companion object {

        private val TAG = "SolleDor." + RouteMapFragment::class.java.simpleName

        /**
         * Sets the bearing immediately with setCamera rather than an animation, so each bearing
         * change from the puck rotates the map at once.
         */
        private fun applyBearing(fragment: RouteMapFragment, bearing: Double) {
            if (fragment.mapView == null) return
            val mapboxMap = fragment.mapView!!.getMapboxMap()
            val position = CameraOptions.Builder().bearing(bearing).build()
            mapboxMap.setCamera(position)
        }

        /**
         * Eases to the puck on each position change while following. It also puts the gesture
         * focal point on the puck's screen pixel, so zoom gestures pivot around the user.
         */
        private fun onIndicatorPosition(fragment: RouteMapFragment, point: Point) {
            if (fragment.mapView == null) return
            if (!fragment.followMode) return

            val mapboxMap = fragment.mapView!!.getMapboxMap()

            val position = CameraOptions.Builder().center(point).build()

            mapboxMap.easeTo(position)

            val gesturesPlugin = fragment.mapView!!.gestures
            gesturesPlugin.focalPoint = fragment.mapView!!.getMapboxMap().pixelForCoordinate(point)
        }

        /**
         * Changes only the pitch. Centre, zoom and bearing are kept because the camera options
         * leave them unset.
         */
        private fun applyPitch(fragment: RouteMapFragment, pitchValue: Double) {
            val mapboxMap = fragment.mapView!!.getMapboxMap()
            val position = CameraOptions.Builder().pitch(pitchValue).build()
            mapboxMap.setCamera(position)
        }

        /**
         * Logs the stored style packs when present and the error when present. Both branches are
         * checked separately.
         */
        private fun logStylePacks(expected: Expected<StylePackError, List<StylePack>>) {
            if (expected.isValue) {
                val s = expected.value
                if (s != null) {
                    Log.d(TAG, "Existing style packs: " + s)
                }
            }
            val error = expected.error
            if (error != null) {
                Log.e(TAG, "StylePackError: " + error)
            }
        }

        /**
         * Same pattern as logStylePacks, applied to tile regions from the tile store.
         */
        private fun logTileRegions(expected: Expected<TileRegionError, List<TileRegion>>) {
            if (expected.isValue) {
                val s = expected.value
                if (s != null) {
                    Log.d(TAG, "Existing tile regions: " + s)
                }
            }
            val error = expected.error
            if (error != null) {
                Log.e(TAG, "TileRegionError: " + error)
            }
        }
    }
}
