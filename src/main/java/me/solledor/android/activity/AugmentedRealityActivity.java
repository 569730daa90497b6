/*
 * Checks once in onCreate that the session holds a route, a last known location and a playing
 * index within the indoor stops, and finishes early otherwise, which leaves surfaceView null so
 * that onResume and onPause skip all registration. While resumed, the activity listens to the
 * rotation-vector sensor and the event bus. Each sensor event turns the overlay by the device's
 * azimuth. Each location event re-reads the session to move the user and refresh the distance to
 * the stop.
 */
package me.solledor.android.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;

import java.util.List;

import app.broadcast.ApiClient;
import app.util.SolleDorUtils;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;
import me.solledor.android.model.event.CommentList;
import me.solledor.android.widget.DrawSurfaceView;

import org.greenrobot.eventbus.Subscribe;

/**
 * AR view of the player: DrawSurfaceView's compass overlay pointing to the stop being played,
 * turned by the device's heading and moved by each new location fix.
 */
public class AugmentedRealityActivity extends AppBaseActivity implements SensorEventListener {

    private SessionState session;
    private DrawSurfaceView surfaceView;
    private SensorManager sensorManager;
    /**
     * Scratch buffers filled in place on each sensor event: a 3x3 rotation matrix, and azimuth,
     * pitch and roll in radians.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = SolleDorApp.getInstance().getAppState();
        // The overlay reads the route, the stop being played (its position in the indoor list) and
        // the last fix when it is inflated.
        Tour tour = session.getCurrentRoute();
        int index = session.getCurrentPlayingIndex();
        // updateLocation dereferences the location and the route without checks of its own, so
        // this guard is what makes the call at the end of onCreate work; finishing before
        // setContentView leaves surfaceView null.
        if (tour == null || session.getLastKnownLocation() == null
                || index < 0 || index >= tour.getIndoorLocations().size()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_augmented_reality);
        surfaceView = findViewById(R.id.ar_surface_view);
        findViewById(R.id.ar_close).setOnClickListener(v -> finish());
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        updateLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (surfaceView == null) {
            return;
        }
        // onResume can run many times for one instance, and EventBus throws when the same
        // subscriber registers twice.
        if (!ApiClient.eventBus.isRegistered(this)) {
            ApiClient.eventBus.register(this);
        }
        // Without a rotation-vector sensor the overlay never turns, but location updates still
        // arrive.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        if (surfaceView != null) {
            sensorManager.unregisterListener(this);
            if (ApiClient.eventBus.isRegistered(this)) {
                ApiClient.eventBus.unregister(this);
            }
        }
        super.onPause();
    }

    /** Posted after each new fix is stored in the session. */
    @Subscribe
    public void onLocationUpdated(CommentList event) {
        updateLocation();
    }

    private void updateLocation() {
        Location user = session.getLastKnownLocation();
        Tour tour = session.getCurrentRoute();
        surfaceView.setUserLocation(user.getLatitude(), user.getLongitude());
        List<? extends TourLocation> locations = tour.getIndoorLocations();
        int index = session.getCurrentPlayingIndex();
        // With no indoor list, or an index out of range, the distance label keeps its last text
        // while the user's position still moves.
        if (locations != null && index >= 0 && index < locations.size()) {
            surfaceView.setDistanceNext(SolleDorUtils.formatDistance(user.distanceTo(locations.get(index).getMapLocation())));
        }
        surfaceView.invalidate();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        // orientation[0] is the azimuth in radians, from -π to π; for example, π/2 becomes an
        // offset of 90 degrees.
        SensorManager.getOrientation(rotation, orientation);
        surfaceView.setOffset((float) Math.toDegrees(orientation[0]));
        surfaceView.invalidate();
    }

    /**
     * Accuracy changes are ignored; every reading is used as it comes.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
