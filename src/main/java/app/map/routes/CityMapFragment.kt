/*
 * Shows the session's cities as pins on a Mapbox map and, for a tapped pin, a detail panel that
 * leads to a route search. onCreateView reads the city list, binds the views and starts loading
 * the map style. The map is drawn only after the style loads: the annotation manager is created
 * first, then the camera is fitted and the pins are drawn. Each pin stores its list index as data,
 * so a tap can read it back into selectedIndex, redraw every pin and fill the panel. Tapping the
 * panel opens RouteFragment with a search bundle for the selected city.
 */
package app.map.routes

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.Style
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import app.util.AppPrefs
import app.util.ImageLoader2
import me.solledor.android.R
import me.solledor.android.fragment.BaseFragment
import me.solledor.android.model.City2

class CityMapFragment: BaseFragment() {

    private lateinit var mapView: MapView
    private lateinit var detailLayout: View

    private lateinit var iconView: AppCompatImageView
    private lateinit var titleText: AppCompatTextView
    private lateinit var contentText: AppCompatTextView

    private var annotationPlugin: AnnotationPlugin? = null
    private var pointAnnotationManager: PointAnnotationManager? = null
    private val annotationOptions = mutableListOf<PointAnnotationOptions>()

    /**
     * A value of -1 means no city is selected; showSelectedCity and onDetailClick do nothing while
     * it is negative.
     */
    private var selectedIndex = -1

    private var cities: List<City2> = ArrayList()

    override fun loadData() {

    }

    override fun bindData(param: Any?) {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container no view is inflated and the map style is never requested.
        container ?: let { return null }
        cities = session.cityList
        val view = inflater.inflate(R.layout.fragment_city_map, container, false)
        mapView = view.findViewById(R.id.map_view)

        detailLayout = view.findViewById(R.id.city_info_layout)
        iconView = view.findViewById(R.id.city_icon)
        titleText = view.findViewById(R.id.city_title)
        contentText = view.findViewById(R.id.city_text)

        detailLayout.setOnClickListener { onDetailClick(it) }

        annotationPlugin = mapView.annotations

        mapView.getMapboxMap().loadStyleUri(getString(R.string.map_style), { onStyleLoaded(it) })

        return view
    }

    /**
     * Rebuilds every pin rather than changing one, and does nothing until the style callback has
     * created the manager. For example, with three cities and selectedIndex 1, pins 0 and 2 get
     * the normal drawable and pin 1 the selected one.
     */
    private fun updateAnnotations() {
        pointAnnotationManager?.let { pm ->
            pm.deleteAll()
            annotationOptions.clear()
            for (i in 0 until cities.size) {
                val city = cities[i]
                val drawableId = if (selectedIndex == i) {
                    R.drawable.ic_map_location_pin_selected
                } else {
                    R.drawable.ic_map_location_pin_normal
                }
                // A fresh bitmap is decoded for every city on each redraw.
                val iconBitmap = BitmapFactory.decodeResource(context.resources, drawableId)

                // The city's index is stored as the annotation's data
                val annotation = PointAnnotationOptions()
                    .withPoint(Point.fromLngLat(city.longitude, city.latitude))
                    .withData(Gson().fromJson(i.toString(), JsonElement::class.java))
                    .withIconImage(iconBitmap)
                annotationOptions.add(annotation)
            }

            // All pins are created in one batch from the rebuilt options list.
            pointAnnotationManager?.create(annotationOptions)
        }
    }

    private fun createAnnotationManager() {
        // Needs annotationPlugin from onCreateView, and is reached only through the style-loaded
        // callback.
        pointAnnotationManager = annotationPlugin!!.createPointAnnotationManager()
        pointAnnotationManager!!.addClickListener(OnPointAnnotationClickListener {
            return@OnPointAnnotationClickListener onAnnotationClick(it)
        })
    }

    /**
     * The manager must be created before updateAnnotations, which skips drawing while the manager
     * is null.
     */
    private fun onStyleLoaded(it: Style) {
        createAnnotationManager()
        fitCameraToCities()
        updateAnnotations()
    }

    private fun showSelectedCity() {
        if (selectedIndex >= 0) {
            val city = cities[selectedIndex]
            val url = city.imageUrl
            ImageLoader2.loadImage(context, url, iconView)
            titleText.text = city.name
            // Only a count of exactly 1 uses R.string.tour; 0 or 3, for example, use
            // R.string.tours.
            contentText.text = if (city.totalTours != 1) {
                String.format("%d %s", city.totalTours, context.getString(R.string.tours))
            } else {
                String.format("%d %s", city.totalTours, context.getString(R.string.tour))
            }
            detailLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Frames the camera around every city, with 5.0 padding on each edge.
     */
    private fun fitCameraToCities() {
        val points = mutableListOf<Point>()
        for (city in cities) {
            points.add(Point.fromLngLat(city.longitude, city.latitude))
        }
        val padding = EdgeInsets(5.0, 5.0, 5.0, 5.0)
        val mapboxMap = mapView.getMapboxMap()
        mapboxMap.setCamera(mapboxMap.cameraForCoordinates(points, padding))
    }

    /**
     * Pins are redrawn before the panel is filled, so the highlighted pin matches the panel.
     */
    private fun selectCity(index: Int) {
        selectedIndex = index
        updateAnnotations()
        showSelectedCity()
    }

    private fun onAnnotationClick(annotation: PointAnnotation): Boolean {
        annotation.getData()?.let {
            // Reads back the index that updateAnnotations stored as the pin's JSON data.
            val index = it.asInt
            selectCity(index)
        }
        // Returns false, so the click is not reported as handled.
        return false
    }

    private fun onDetailClick(v: View) {
        if (cities.isEmpty()) {
            return
        }

        // The index must fall within the current list, from 0 to cities.size - 1.
        if (selectedIndex < 0 || selectedIndex > cities.size - 1) {
            return
        }

        val args = Bundle()
        val city = cities[selectedIndex]

        // Every value except loadFrom is passed as a string. lat and lng come from the session's
        // last known location, not from the city's coordinates. The search uses radius 25000,
        // start 0 and limit 30.
        args.putInt("loadFrom", 0)
        args.putString("lat", session.lastKnownLocation.latitude.toString())
        args.putString("lng", session.lastKnownLocation.longitude.toString())
        args.putString("radius", "25000")
        args.putString("unit", AppPrefs.getUnit())
        args.putString("title", city.name)
        args.putString("city_id", city.cityId)
        args.putString("q", city.name)
        args.putString("start", "0")
        args.putString("limit", "30")

        showMainFragment(RouteFragment.newInstance(args))
    }
}
