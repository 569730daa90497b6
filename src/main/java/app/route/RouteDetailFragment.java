/*
 * Fills a route detail screen from the tour held in the application's app state. It shows
 * markdown-rendered best-time, precautions and places sections, start and end addresses taken from
 * the first and last tour locations, the route distance and the straight-line distance, and
 * navigate and map buttons whose visibility follows the tour's no-route and indoor flags.
 * onCreateView inflates the layout, caches the views in fields and fills them once. loadData
 * repaints the same fields later, also sets the transport icon, and so depends on onCreateView
 * having run. Tapping an address passes that point to navigateTo, which opens map directions from
 * the session's last known location.
 */
package app.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.broadcast.ApiClient;
import app.util.SolleDorUtils;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;

import java.util.List;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.Tour;
import me.solledor.android.model.event.EmptyEvent;

import org.commonmark.node.Link;

import timber.log.Timber;

public class RouteDetailFragment extends BaseFragment
{
    /**
     * Log tag used only by loadData through Timber.
     */
    private static final String TAG = "SolleDor." + RouteDetailFragment.class.getSimpleName();
    /**
     * The view fields below are assigned in onCreateView and read again by loadData, so they stay
     * null until the view has been created.
     */
    private TextView bestTimeText;
    private TextView precautionsText;
    private TextView placesText;
    private AppCompatTextView startAddressView;
    private AppCompatTextView endAddressView;
    private AppCompatTextView distanceView;
    private AppCompatTextView straightDistanceView;
    private AppCompatImageView transportIcon;
    private View navigateButton;
    private View mapButton;
    private View bestTimeSection;
    private View precautionsSection;
    private View placesSection;

    /**
     * Takes no arguments; the fragment reads its tour from app state instead of from a Bundle.
     */
    public static RouteDetailFragment newInstance()
    {
        return new RouteDetailFragment();
    }

    /**
     * Only delegates to the base class; all view setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * The lint suppression covers the touch listeners attached to the three markdown text views
     * further down.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false for attachToRoot returns the inflated layout unattached, leaving it to the
        // fragment machinery to add it to the container.
        View view = inflater.inflate(2131558562, container, false);

        bestTimeText = view.findViewById(R.id.best_time);
        precautionsText = view.findViewById(R.id.precautions);
        placesText = view.findViewById(R.id.places);
        startAddressView = view.findViewById(R.id.start_address);
        distanceView = view.findViewById(R.id.distance);
        mapButton = view.findViewById(R.id.button_map);
        transportIcon = view.findViewById(R.id.img_transport_icon);
        placesSection = view.findViewById(R.id.places_section);
        bestTimeSection = view.findViewById(R.id.bestTime_section);
        precautionsSection = view.findViewById(R.id.precautions_section);

        // The map button keeps no state of its own; it only posts an EmptyEvent on the shared
        // event bus for whichever subscriber reacts to it.
        mapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ApiClient.eventBus.post(new EmptyEvent());
            }
        });

        endAddressView = view.findViewById(R.id.end_address);
        straightDistanceView = view.findViewById(R.id.straight_distance);
        navigateButton = view.findViewById(R.id.button_navigate);

        // OR-ing the underline flag into the current paint flags keeps any flags already set on
        // the two address views.
        startAddressView.setPaintFlags(startAddressView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        endAddressView.setPaintFlags(endAddressView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The tour is read from the application object's app state; when it is null the layout is
        // returned with only the listeners set above and every section left as the layout defines
        // it.
        Tour tour = ((SolleDorApp) getActivity().getApplicationContext()).getAppState().getCurrentRoute();
        // Each text view gets its own LinkTouchListener instance from TourDescriptionFragment.
        bestTimeText.setOnTouchListener(new TourDescriptionFragment.LinkTouchListener());
        precautionsText.setOnTouchListener(new TourDescriptionFragment.LinkTouchListener());
        placesText.setOnTouchListener(new TourDescriptionFragment.LinkTouchListener());

        if (tour != null)
        {
            // MovementMethodPlugin.link makes rendered links clickable, and HtmlPlugin lets the
            // <br> tags inserted below render as line breaks. The anonymous plugin adds a
            // NoUnderlineSpan to each markdown Link node and sets the theme's link colour from a
            // colour resource.
            io.noties.markwon.Markwon markwon = io.noties.markwon.Markwon.builder(context)
                    .usePlugin(MovementMethodPlugin.link())
                    .usePlugin(HtmlPlugin.create())
                    .usePlugin(new AbstractMarkwonPlugin()
                    {
                        @Override
                        public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder)
                        {
                            // appendFactory adds NoUnderlineSpan to the spans Markwon already
                            // builds for links instead of replacing them.
                            builder.appendFactory(
                                    Link.class,
                                    (configuration, props) -> new TourDescriptionFragment.NoUnderlineSpan()
                            );
                        }

                        @Override
                        public void configureTheme(@NonNull MarkwonTheme.Builder builder)
                        {
                            builder.linkColor(ContextCompat.getColor(getContext(), 2131100558));
                        }
                    })
                    .build();

            // All three sections follow one rule: TextUtils.isEmpty treats null and "" alike, so
            // text that is missing or empty hides the whole section, and any other text is
            // rendered and shows it. For best time and precautions each "\n" becomes "<br>", so
            // "Spring\nAutumn" shows on two lines rather than being joined as one markdown
            // paragraph.
            if (!TextUtils.isEmpty(tour.getBestTime()))
            {
                markwon.setMarkdown(bestTimeText, tour.getBestTime().replace("\n", "<br>"));
                bestTimeSection.setVisibility(View.VISIBLE);
            }
            else
            {
                bestTimeSection.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(tour.getPrecautions()))
            {
                markwon.setMarkdown(precautionsText, tour.getPrecautions().replace("\n", "<br>"));
                precautionsSection.setVisibility(View.VISIBLE);
            }
            else
            {
                precautionsSection.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(tour.getPlacesToVisit()))
            {
                // No newline replacement here, so single newlines in the places text follow
                // ordinary markdown rules.
                markwon.setMarkdown(placesText, tour.getPlacesToVisit());
                placesSection.setVisibility(View.VISIBLE);
            }
            else
            {
                placesSection.setVisibility(View.GONE);
            }

            // get(0) throws on an empty list, and a null list throws too; the catch prints the
            // stack trace and leaves the start address text and its listener unchanged.
            try
            {

                final TourLocation location = tour.getLocations().get(0);
                String addr = location.getStreetAddress();
                if (TextUtils.isEmpty(addr))
                {
                    // When there is no street address the coordinates are shown instead; latitude
                    // 41.5 and longitude 2.25 give "41.5,2.25".
                    addr = location.getLatitude() + "," + location.getLongitude();
                }
                startAddressView.setText(addr);

                // The listener captures the final location chosen above. When the network check
                // passes it wraps that point in a Location for navigateTo. Otherwise it shows a
                // cancelable dialog built from string resources.
                startAddressView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (SolleDorUtils.isNetworkConnecting(context))
                        {
                            Location desLocation = new Location("desLocation");
                            desLocation.setLatitude(location.getLatitude());
                            desLocation.setLongitude(location.getLongitude());
                            navigateTo(desLocation);
                        }
                        else
                        {
                            SolleDorUtils.showSimpleDialogCancelable(getActivity(), null, getString(2131951906), getString(2131952648), getString(2131951751), null, null, 10023, false);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // size() - 1 selects the last location. With a single location this is the same
                // point as the start, so both addresses read the same. With an empty list, get(-1)
                // throws and the catch below handles it.
                final TourLocation location = tour.getLocations().get(tour.getLocations().size() - 1);
                String addr = location.getStreetAddress();
                if (TextUtils.isEmpty(addr))
                {
                    addr = location.getLatitude() + "," + location.getLongitude();
                }
                endAddressView.setText(addr);

                endAddressView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (SolleDorUtils.isNetworkConnecting(context))
                        {
                            Location desLocation = new Location("desLocation");
                            desLocation.setLatitude(location.getLatitude());
                            desLocation.setLongitude(location.getLongitude());
                            navigateTo(desLocation);
                        }
                        else
                        {
                            SolleDorUtils.showSimpleDialogCancelable(getActivity(), null, getString(2131951906), getString(2131952648), getString(2131951751), null, null, 10023, false);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            // The route distance comes from the tour itself, while the straight-line figure below
            // is computed from the end points.
            String distance = SolleDorUtils.formatDistance(tour.getDistance());
            distanceView.setText(distance);

            // straight-line distance between first and last location
            try
            {

                // Both reads throw on an empty or null location list. The empty catch then leaves
                // the straight-distance text as it was.
                TourLocation firstTourLocation = tour.getLocations().get(0);
                TourLocation lastTourLocation = tour.getLocations().get(tour.getLocations().size() - 1);

                Location firstLocation = new Location("firstLocation");
                firstLocation.setLatitude(firstTourLocation.getLatitude());
                firstLocation.setLongitude(firstTourLocation.getLongitude());
                Location lastLocation = new Location("lastLocation");
                lastLocation.setLatitude(lastTourLocation.getLatitude());
                lastLocation.setLongitude(lastTourLocation.getLongitude());

                // distanceTo returns metres between the two coordinates, so a tour that ends where
                // it starts gives 0 before formatting.
                float straightDistanceInMeters = lastLocation.distanceTo(firstLocation);
                String straightDistance = SolleDorUtils.formatDistance(straightDistanceInMeters);
                straightDistanceView.setText(straightDistance);
            }
            catch (Exception e)
            {

            }

            // Hide the navigate button for tours without a route or indoor tours.
            if (tour.isNoRoute() || tour.isIndoor())
            {
                navigateButton.setVisibility(View.GONE);
            }
            else
            {
                // Both branches set the visibility, so the button always matches the two flags.
                navigateButton.setVisibility(View.VISIBLE);
            }

            // Hide the map button for indoor tours.
            if (tour.isIndoor())
            {
                // The map button is only hidden here. loadData shows it again for a tour that is
                // not indoor.
                mapButton.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Hands the activity and both end points to openMapsDirections, which opens the directions.
     */
    private void launchNavigation(Location fromLocation, Location desLocation)
    {
        SolleDorUtils.openMapsDirections(getActivity(), fromLocation, desLocation);
    }

    /**
     * Uses the session's last known location as the start point. It returns without action when
     * the current route has no locations. fromLocation is dereferenced below, so it has to be
     * non-null whenever the route has locations.
     */
    public void navigateTo(Location desPlace)
    {
        Bundle params = new Bundle();
        Location fromLocation = getSession().getLastKnownLocation();
        List<TourLocation> locations = getSession().getCurrentRoute().getLocations();

        if (locations == null || locations.isEmpty())
        {
            return;
        }

        // The Bundle collects source and destination coordinates under the keys source_lat,
        // source_lng, des_lat and des_lng.
        params.putDouble("source_lat", fromLocation.getLatitude());
        params.putDouble("source_lng", fromLocation.getLongitude());
        params.putDouble("des_lat", desPlace.getLatitude());
        params.putDouble("des_lng", desPlace.getLongitude());
        // This uses isNetworkConnectedOrConnecting, while the address listeners check
        // isNetworkConnecting. If this check fails nothing happens and no dialog is shown.
        if (SolleDorUtils.isNetworkConnectedOrConnecting(context))
        {
            launchNavigation(fromLocation, desPlace);
        }
    }

    /**
     * Ignores its argument; the screen fills itself from app state in onCreateView and loadData.
     */
    @Override
    public void bindData(Object data)
    {

    }

    /**
     * Repaints every section from the current route, writing into the view fields cached by
     * onCreateView. It also sets the transport icon, which onCreateView never sets.
     */
    @Override
    public void loadData()
    {
        Timber.tag(TAG).i("%s", "[invalidate]:");

        // Returns when the fragment has no activity, because the app state is reached through the
        // activity's application context.
        if (getActivity() == null)
        {
            return;
        }

        Tour tour = ((SolleDorApp) getActivity().getApplicationContext()).getAppState().getCurrentRoute();

        if (tour != null)
        {
            // Built with the same plugins as in onCreateView. A new Markwon instance is created on
            // each load.
            io.noties.markwon.Markwon markwon = io.noties.markwon.Markwon.builder(context)
                    .usePlugin(MovementMethodPlugin.link())
                    .usePlugin(HtmlPlugin.create())
                    .usePlugin(new AbstractMarkwonPlugin()
                    {
                        @Override
                        public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder)
                        {
                            builder.appendFactory(
                                    Link.class,
                                    (configuration, props) -> new TourDescriptionFragment.NoUnderlineSpan()
                            );
                        }

                        @Override
                        public void configureTheme(@NonNull MarkwonTheme.Builder builder)
                        {
                            builder.linkColor(ContextCompat.getColor(getContext(), 2131100558));
                        }
                    })
                    .build();

            // Same show-or-hide rule as in onCreateView. Each section's visibility is set again,
            // so a section hidden for an earlier tour reappears once the text is non-empty.
            if (!TextUtils.isEmpty(tour.getBestTime()))
            {
                markwon.setMarkdown(bestTimeText, tour.getBestTime().replace("\n", "<br>"));
                bestTimeSection.setVisibility(View.VISIBLE);
            }
            else
            {
                bestTimeSection.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(tour.getPrecautions()))
            {
                markwon.setMarkdown(precautionsText, tour.getPrecautions().replace("\n", "<br>"));
                precautionsSection.setVisibility(View.VISIBLE);
            }
            else
            {
                precautionsSection.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(tour.getPlacesToVisit()))
            {
                markwon.setMarkdown(placesText, tour.getPlacesToVisit());
                placesSection.setVisibility(View.VISIBLE);
            }
            else
            {
                placesSection.setVisibility(View.GONE);
            }

            try
            {

                // A failure on an empty or null location list is caught below. The start address
                // then keeps the text and listener from the previous fill.
                final TourLocation location = tour.getLocations().get(0);
                String addr = location.getStreetAddress();
                if (TextUtils.isEmpty(addr))
                {
                    addr = location.getLatitude() + "," + location.getLongitude();
                }

                // Replacing the click listener points taps at the location of the tour loaded now.
                startAddressView.setText(addr);
                startAddressView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (SolleDorUtils.isNetworkConnecting(context))
                        {
                            Location desLocation = new Location("desLocation");
                            desLocation.setLatitude(location.getLatitude());
                            desLocation.setLongitude(location.getLongitude());
                            navigateTo(desLocation);
                        }
                        else
                        {
                            SolleDorUtils.showSimpleDialogCancelable(getActivity(), null, getString(2131951906), getString(2131952648), getString(2131951751), null, null, 10023, false);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // The last location gives the end address. With an empty list the index is -1 and
                // the exception is caught below.
                final TourLocation location = tour.getLocations().get(tour.getLocations().size() - 1);
                String addr = location.getStreetAddress();
                if (TextUtils.isEmpty(addr))
                {
                    addr = location.getLatitude() + "," + location.getLongitude();
                }

                endAddressView.setText(addr);

                endAddressView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (SolleDorUtils.isNetworkConnecting(context))
                        {
                            Location desLocation = new Location("desLocation");
                            desLocation.setLatitude(location.getLatitude());
                            desLocation.setLongitude(location.getLongitude());
                            navigateTo(desLocation);
                        }
                        else
                        {
                            SolleDorUtils.showSimpleDialogCancelable(getActivity(), null, getString(2131951906), getString(2131952648), getString(2131951751), null, null, 10023, false);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            // The route distance is reformatted on each load.
            String distance = SolleDorUtils.formatDistance(tour.getDistance());
            distanceView.setText(distance);

            // straight-line distance between first and last location
            try
            {

                TourLocation firstTourLocation = tour.getLocations().get(0);
                TourLocation lastTourLocation = tour.getLocations().get(tour.getLocations().size() - 1);

                Location firstLocation = new Location("firstLocation");
                firstLocation.setLatitude(firstTourLocation.getLatitude());
                firstLocation.setLongitude(firstTourLocation.getLongitude());
                Location lastLocation = new Location("lastLocation");
                lastLocation.setLatitude(lastTourLocation.getLatitude());
                lastLocation.setLongitude(lastTourLocation.getLongitude());

                // The straight-line value is in metres and goes through the same formatDistance as
                // the route distance.
                float straightDistanceInMeters = lastLocation.distanceTo(firstLocation);
                String straightDistance = SolleDorUtils.formatDistance(straightDistanceInMeters);
                straightDistanceView.setText(straightDistance);
            }
            catch (Exception e)
            {

            }

            try
            {
                // getRouteTypeIcon maps the tour's transport to a drawable resource. Any exception
                // is swallowed, and the previous image stays in place.
                int imgResource = SolleDorUtils.getRouteTypeIcon(tour.getTransport());
                transportIcon.setImageResource(imgResource);
            }
            catch (Exception e)
            {

            }

            // Hide the navigate button for tours without a route or indoor tours.
            if (tour.isNoRoute() || tour.isIndoor())
            {
                // Same rule as in onCreateView: the navigate button is shown only for a tour that
                // has a route and is not indoor.
                navigateButton.setVisibility(View.GONE);
            }
            else
            {
                navigateButton.setVisibility(View.VISIBLE);
            }

            // Hide the map button for indoor tours.
            if (tour.isIndoor())
            {
                mapButton.setVisibility(View.GONE);
            }
            else
            {
                mapButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
