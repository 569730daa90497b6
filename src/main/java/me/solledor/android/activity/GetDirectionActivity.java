/*
 * The start point is the first stop's map location or, for a tour without stops, a Location built
 * from the tour's own coordinates. The distance is shown only when both the start point and a last
 * known location exist. The maps button is wired either way.
 */
package me.solledor.android.activity;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import app.util.SolleDorUtils;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;

/**
 * Directions to the current tour's start point: its address and distance from the user's last
 * known position, and a button that opens the route in the maps app.
 */
public class GetDirectionActivity extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionState session = SolleDorApp.getInstance().getAppState();
        Tour tour = session.getCurrentRoute();
        if (tour == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_get_direction);
        ((TextView) findViewById(R.id.direction_tour_title)).setText(tour.getTitle());
        ((TextView) findViewById(R.id.direction_start_point)).setText(tour.getStartPoint());
        findViewById(R.id.direction_back).setOnClickListener(v -> finish());

        Location start = startOf(tour);
        Location user = session.getLastKnownLocation();
        TextView distanceText = findViewById(R.id.direction_distance);
        // Otherwise the distance label keeps its layout text.
        if (start != null && user != null) {
            distanceText.setText(SolleDorUtils.formatDistance(user.distanceTo(start)));
        }
        // The lambda captures user and start as they are now, so locations arriving later while
        // the screen is open are not used.
        findViewById(R.id.direction_open_maps).setOnClickListener(v ->
                SolleDorUtils.openMapsDirections(this, user, start));
    }

    private static Location startOf(Tour tour) {
        List<TourLocation> locations = tour.getLocations();
        if (locations != null && !locations.isEmpty()) {
            return locations.get(0).getMapLocation();
        }
        // The provider name is only a label on this built point.
        Location start = new Location("tour");
        start.setLatitude(tour.getLatitude());
        start.setLongitude(tour.getLongitude());
        return start;
    }
}
