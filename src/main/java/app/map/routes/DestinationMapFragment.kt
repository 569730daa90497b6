/*
 * Shows a list of routes as point markers on a Mapbox map, with a detail panel for whichever
 * marker was tapped. onAttach creates the presenter and reads the arguments, and onCreateView then
 * inflates the views, takes the route list from the session, starts loading the map style and, for
 * some loadFrom values, asks the presenter for data. Once the style has loaded, the annotation
 * manager is created, the camera is fitted and the markers are drawn. bindData replaces the routes
 * and redraws them. Tapping a marker sets selectedIndex and fills the panel, and tapping the panel
 * opens the route detail screen.
 */
package app.map.routes

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.handler.RouteLitePresenter
import app.util.AppPrefs
import app.util.ImageLoader2
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import me.solledor.android.R
import me.solledor.android.activity.RouteDetailActivity
import me.solledor.android.fragment.BaseFragment
import me.solledor.android.model.StatsResponse
import me.solledor.android.model.Tour
import timber.log.Timber

/**
 * A simple [Fragment] subclass.
 * Use the [DestinationMapFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DestinationMapFragment : BaseFragment() {
    /**
     * Holds the arguments read in onAttach; reloadData writes filter keys into this same bundle,
     * so those keys remain on it after each reload.
     */
    private var argumentBundle: Bundle? = null
    private lateinit var mMap: MapView
    /**
     * Read from the "loadFrom" argument, defaulting to 0; onCreateView requests data only for 7,
     * 8, 0, 13 or 2.
     */
    private var loadFrom: Int? = 0
    private var currentRoute: Tour? = null
    private var annotationPlugin: AnnotationPlugin? = null
    /**
     * Stays null until the style has loaded and setUpMap runs, and refreshMarkers draws nothing
     * while it is null.
     */
    private var pointAnnotationManager: PointAnnotationManager? = null
    private val markerOptionsList: MutableList<PointAnnotationOptions> = ArrayList()
    /**
     * -1 means no selection; showSelectedRoute and openRouteDetail ignore any value outside 0 to
     * routes.size - 1.
     */
    private var selectedIndex: Int = -1
    private var routes = ArrayList<Tour>()
    private lateinit var detailLayout: View
    private lateinit var iconView: AppCompatImageView
    private lateinit var titleView: AppCompatTextView
    private lateinit var contentView: AppCompatTextView
    /**
     * True only while refreshMarkers is running; bindData polls it before it changes routes.
     */
    private var isUpdatingMarkers: Boolean = false


    private val logTag = "SolleDor." + DestinationMapFragment::class.java.simpleName


    /**
     * Deletes every marker and rebuilds one per route, so a change of selection swaps the icons.
     * For example, with three routes and selectedIndex 1, markers 0 and 2 get one icon and marker
     * 1 gets the other, and the markers carry data 0, 1 and 2.
     */
    private fun refreshMarkers(){
        isUpdatingMarkers = true
        val manager = pointAnnotationManager
        if (manager != null) {
            manager.deleteAll()
            markerOptionsList.clear()
            for (i in 0 until routes.size) {
                val tour = routes[i]
                // the selected route gets a different marker icon
                val iconRes = if (selectedIndex == i) 2131231216 else 2131231215
                val bitmap = BitmapFactory.decodeResource(resources, iconRes)
                val options = PointAnnotationOptions()
                    .withPoint(Point.fromLngLat(tour.longitude.toDouble(), tour.latitude.toDouble()))
                    // the marker carries the route's index for the click listener
                    .withData(Gson().fromJson(i.toString(), JsonElement::class.java))
                    .withIconImage(bitmap!!)
                markerOptionsList.add(options)
            }
            manager.create(markerOptionsList)
        }
        isUpdatingMarkers = false
    }


    /**
     * setUpMap must run before refreshMarkers, because without the manager no markers would be
     * drawn.
     */
    private fun onStyleLoaded() {
        setUpMap()

        fitRoutes()

        refreshMarkers()
    }

    private fun setUpMap() {
        pointAnnotationManager = annotationPlugin!!.createPointAnnotationManager()
        // Returning false reports the click as not consumed by this listener.
        pointAnnotationManager!!.addClickListener(OnPointAnnotationClickListener { pointAnnotation ->
            val data = pointAnnotation.getData()
            if (data != null) {
                selectRoute(data.asInt)
            }
            false
        })
    }

    /**
     * Does nothing before the map view exists or when there are no routes. Otherwise it fits the
     * camera to all route points with 50 units of padding on each side, and then caps the zoom,
     * because a single route would otherwise be shown very close up.
     */
    private fun fitRoutes() {
        if (!::mMap.isInitialized) {
            return
        }
        if (!routes.isNullOrEmpty()) {
            val points = ArrayList<Point>()
            for (tour in routes) {
                if (tour != null) {
                    points.add(Point.fromLngLat(tour.longitude.toDouble(), tour.latitude.toDouble()))
                }
            }
            val padding = EdgeInsets(50.0, 50.0, 50.0, 50.0)
            val mapboxMap = mMap.getMapboxMap()
            mapboxMap.setCamera(mapboxMap.cameraForCoordinates(points, padding))
            // don't zoom in closer than level 15
            if (mMap.getMapboxMap().cameraState.zoom > 15.0) {
                // This camera sets only the zoom, so the centre chosen by the fit is kept.
                val cameraOptions = CameraOptions.Builder().zoom(15.0).build()
                mMap.getMapboxMap().setCamera(cameraOptions)
            }
        }
    }

    /**
     * Redraws the markers before filling the panel, so the new selection's icon and its details
     * change together.
     */
    private fun selectRoute(position: Int) {
        selectedIndex = position
        refreshMarkers()
        showSelectedRoute()
    }

    /**
     * For an out-of-range index the panel is left as it was.
     */
    private fun showSelectedRoute() {
        if (selectedIndex >= 0 && selectedIndex < routes.size) {
            val tour = routes[selectedIndex]
            ImageLoader2.loadImage(context, tour.imageUrl, iconView)
            titleView.text = tour.title
            contentView.text = tour.summary
            detailLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Takes the city from "q" (default "All"). Only when the city contains "Dubai" does it add
     * language_code from the preferences. It always adds the language and transport filters from
     * the session, then delivers the bundle to the presenter under code 102.
     */
    private fun reloadData(){
        var city=argumentBundle!!.getString("q", "All")
        Timber.tag(logTag).d("[onReloadData] city name is " + city)
        if(city!!.contains("Dubai"))
        {
            var languageName=AppPrefs.getUserLanguageName()
            Timber.tag(logTag).d("[onReloadData] languageName is " + languageName)
            argumentBundle!!.putString("language_code", languageName)
        }

        argumentBundle!!.putString("languages", session.languageFilterString)
        argumentBundle!!.putString("transports", session.transportFilterString)

        presenter.deliver(102, argumentBundle)
    }

    override fun loadData() {
    }

    /**
     * Data of any type other than StatsResponse is ignored.
     */
    override fun bindData(data: Any?) {
        // bind routes
        if (data is StatsResponse) {
            // wait until a running marker refresh has finished
            while (isUpdatingMarkers){
                Thread.sleep(50)
            }

            // routes is the same list object as session.routeList (onCreateView only cast it), so
            // clearing it empties the session list too.
            routes.clear()

            data.routes?.forEach { it ->
                routes.add(it as Tour)
            }

            fitRoutes()
            refreshMarkers()
        }
    }


    /**
     * The presenter and loadFrom must be set here, because onCreateView reads both.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        presenter = RouteLitePresenter(this, session)
        argumentBundle = arguments
        loadFrom = argumentBundle?.getInt("loadFrom", 0)

    }




    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a container no view is built and the lateinit views stay unset; fitRoutes checks
        // mMap for this case.
        if(container == null){
            return null;
        }
        // Inflate the layout for this fragment
        currentRoute = session.currentRoute
        routes = session.routeList as ArrayList<Tour>
        val view = inflater.inflate(R.layout.fragment_map_with_marker, container, false)
        mMap = view.findViewById(R.id.map)

        detailLayout = view.findViewById(R.id.detail_layout)
        iconView = view.findViewById(R.id.icon_image_view)
        titleView = view.findViewById(R.id.title_text_view)
        contentView = view.findViewById(R.id.content_text_view)

        detailLayout.setOnClickListener {
            openRouteDetail()
        }

        annotationPlugin = mMap.annotations

        // The style loads asynchronously, so the camera and markers are set up in its callback
        // rather than here.
        mMap.getMapboxMap().loadStyleUri(getString(R.string.mapbox_style), { onStyleLoaded() })


        when(loadFrom){
            7, 8, 0, 13, 2 -> {
                if(argumentBundle != null){
                    reloadData()
                }
            }
        }

        return view
    }

    /**
     * Returns without doing anything when there is no valid selection. Otherwise it stores the
     * selected tour in session.currentRoute before starting RouteDetailActivity, whose intent
     * carries only the "source" extra.
     */
    private fun openRouteDetail(){

        if(routes?.isEmpty() == true || selectedIndex < 0 || selectedIndex > routes!!.size-1){
            return
        }

        val tour = routes!![selectedIndex]

        /**
         * 加载路线详情页面
         */
        val args=Bundle()
        args.putString("id", tour.id)
        args.putInt("loadFrom", 7)
        session.currentRoute = tour

        val intent = Intent(context, RouteDetailActivity::class.java)
        intent.putExtra("source", "Destination Search Online Map")
        startActivity(intent)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @return A new instance of fragment DestinationMapFragment.
         */
        fun newInstance(args: Bundle?): DestinationMapFragment {
            val fragment = DestinationMapFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
