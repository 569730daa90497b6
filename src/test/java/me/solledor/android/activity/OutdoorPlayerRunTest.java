/*
 * Robolectric tests for the outdoor PlayerActivity, run against a backend that is started once for
 * the class. Each test opens the player at index 0, then drives it with taps, clicks, simulated
 * location fixes and main-looper time. After each action it runs the queued requests before
 * asserting. Results are read from the session's current playing index, the play button's icon,
 * the title and elapsed-time views, and the map camera. The last test opens the tour detail's
 * preview map rather than the player.
 */
package me.solledor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mapbox.geojson.Point;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ScreenCoordinate;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;

/** The outdoor player narrates the stops by hand and when a fix falls inside a stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourRun.CopiedServiceIntents.class)
public class OutdoorPlayerRunTest {
    /**
     * Shared by every test in the class: it is set before the first test and stopped after the
     * last.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    /**
     * Order matters: the tour's clips and the location permission are set up before the activity
     * is built, because setup() runs create, start and resume. The requests issued during startup
     * are run before the player is returned.
     */
    private static PlayerActivity open(Tour tour, boolean locationPermitted) throws Exception {
        TourRun.clipsPlayable(tour);
        TourRun.deviceLocation(locationPermitted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("reloadPlayer", true).putExtra("index", 0);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TourRun.runRequests();
        return player;
    }

    /**
     * The button shows the platform pause icon while audio plays, so this icon means playing; any
     * other icon, including a stop with no audio, counts as not playing.
     */
    private static boolean playing(PlayerActivity player) {
        ImageButton play = player.findViewById(R.id.player_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause;
    }

    /** The current stop plays to its end, then the user walks into the given stop. */
    private static void walkInto(TourLocation stop) throws Exception {
        // Sixty-one seconds of main-looper time let the current clip finish. The fix is placed
        // 0.00003 degrees of latitude north of the stop, about 3.3 m (0.00003 × 111 km), so it
        // lands inside the stop.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(TourRun.fix(stop.getLatitude() + 0.00003, stop.getLongitude()));
        TourRun.runRequests();
    }

    @Test
    public void playsNextAndTheStopAFixFallsInto() throws Exception {
        Tour tour = TourRun.current("1");
        SessionState session = SolleDorApp.getInstance().getAppState();
        PlayerActivity player = open(tour, true);
        assertEquals(0, session.getCurrentPlayingIndex());
        assertEquals(true, playing(player));

        // Next moves by hand from index 0 to 1, without any location fix.
        player.findViewById(R.id.player_next).performClick();
        TourRun.runRequests();
        assertEquals(1, session.getCurrentPlayingIndex());
        assertEquals(true, playing(player));

        // Index 2 is skipped over by Next, so only the fix inside that stop can make it play.
        walkInto(tour.getLocations().get(2));
        assertEquals(2, session.getCurrentPlayingIndex());
        assertEquals(true, playing(player));
    }

    @Test
    public void withoutLocationPermissionAFixStartsNothing() throws Exception {
        Tour tour = TourRun.current("1");
        SessionState session = SolleDorApp.getInstance().getAppState();
        // With the permission off, the same fix leaves the player at index 0.
        open(tour, false);
        walkInto(tour.getLocations().get(2));
        assertEquals(0, session.getCurrentPlayingIndex());
    }

    @Test
    public void aStopWithNoAudioFileEndsAtOnce() throws Exception {
        Tour tour = TourRun.current("1");
        // The second stop loses its clip URL. Next still moves to index 1, but the play button
        // does not switch to pause.
        tour.getLocations().get(1).setClipUrl(null);
        SessionState session = SolleDorApp.getInstance().getAppState();
        PlayerActivity player = open(tour, true);
        player.findViewById(R.id.player_next).performClick();
        TourRun.runRequests();
        assertEquals(1, session.getCurrentPlayingIndex());
        assertEquals(false, playing(player));
    }

    private static void fixAt(double lat, double lng) throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(TourRun.fix(lat, lng));
        TourRun.runRequests();
    }

    /**
     * The map's projection turns the geographic point into a screen pixel. A down and an up event
     * are then sent at that pixel 50 ms apart, a short press the map can treat as a tap on the pin
     * there.
     */
    private static void tap(MapView map, Point point) {
        ScreenCoordinate at = map.getMapboxMap().pixelForCoordinate(point);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
    }

    @Test
    public void theMapShowsTheStopsAndTheUserPreviousSeekAndTheLostWarning() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player created from here on is recorded, so the lost-warning clip can be
        // found among them later.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        Tour tour = TourRun.current("1");
        SessionState session = SolleDorApp.getInstance().getAppState();
        PlayerActivity player = open(tour, true);
        MapView map = player.findViewById(R.id.mapView);

        // a tap on the third stop's pin names it as up next; a tap on that plays it
        TourLocation third = tour.getLocations().get(2);
        tap(map, Point.fromLngLat(third.getLongitude(), third.getLatitude()));
        TextView upNext = player.findViewById(R.id.player_up_next);
        assertEquals(third.getTitle(), upNext.getText().toString());
        upNext.performClick();
        TourRun.runRequests();
        assertEquals(2, session.getCurrentPlayingIndex());

        // previous within the first seconds goes one stop back
        player.findViewById(R.id.player_previous).performClick();
        TourRun.runRequests();
        assertEquals(1, session.getCurrentPlayingIndex());
        assertEquals(tour.getLocations().get(1).getTitle(), ((TextView) player.findViewById(R.id.player_title)).getText().toString());

        // seeking to 0:40 shows there with the next progress tick
        SeekBar seek = player.findViewById(R.id.player_seek);
        // 40000 ms is 0:40. setProgress alone does not end a drag, so onStopTrackingTouch is
        // called directly to trigger the seek.
        seek.setProgress(40000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        TourRun.runRequests();
        // One second lets a progress tick update the elapsed text. Depending on when the tick
        // falls, it reads 0:40 or 0:41.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String elapsed = ((TextView) player.findViewById(R.id.player_elapsed)).getText().toString();
        assertTrue(elapsed, elapsed.equals("0:40") || elapsed.equals("0:41")); // the tick comes within the second

        // the map follows the user's fix (100 m from the stop playing)
        TourLocation second = tour.getLocations().get(1);
        // 0.0009 degrees of latitude is about 100 m (0.0009 × 111 km). The camera centre must
        // match the fix within 1e-6 degrees.
        fixAt(second.getLatitude() + 0.0009, second.getLongitude());
        Point centre = map.getMapboxMap().getCameraState().getCenter();
        assertEquals(second.getLatitude() + 0.0009, centre.latitude(), 1e-6);
        assertEquals(second.getLongitude(), centre.longitude(), 1e-6);

        // a fix a kilometre off the route waits while the stop plays; the next one, once it has ended, plays the lost warning
        String warning = tour.getLostWarning().getClipUrl();
        // Counts recorded players whose data source is the lost-warning clip and whose state is
        // STARTED, so only an actual start of the warning counts.
        java.util.function.LongSupplier warnings = () -> players.stream().filter(p -> p.getDataSource() != null && p.getDataSource().equals(
                org.robolectric.shadows.util.DataSource.toDataSource(warning)) && p.getState() == ShadowMediaPlayer.State.STARTED).count();
        // Five seconds in, the stop is still playing, so the off-route fix must start no warning.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        fixAt(52.3800, 4.9100);
        assertEquals(0, warnings.getAsLong());
        // After 25 more seconds the same fix plays the warning exactly once, and the playing index
        // stays at 1.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        fixAt(52.3800, 4.9100);
        assertEquals(1, warnings.getAsLong());
        assertEquals(1, session.getCurrentPlayingIndex());
    }

    @Test
    public void theTourDetailPreviewMapOpensOnTheFirstStop() throws Exception {
        Tour tour = TourRun.current("1");
        // The detail screen is opened with "source" set to "List". Tapping its start icon brings
        // up the preview map page, whose camera is checked against the first stop's coordinates
        // and a zoom of 15.5.
        RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RouteDetailActivity.class).putExtra("source", "List")).setup().get();
        TourRun.runRequests();
        detail.getStartIcon().performClick(); // the map icon
        app.camera.PreviewMapFragment preview = TourRun.page(detail, app.camera.PreviewMapFragment.class);
        MapView map = preview.getView().findViewById(R.id.mapView);
        Point centre = map.getMapboxMap().getCameraState().getCenter();
        TourLocation first = tour.getLocations().get(0);
        assertEquals(first.getLatitude(), centre.latitude(), 1e-6);
        assertEquals(first.getLongitude(), centre.longitude(), 1e-6);
        assertEquals(15.5, map.getMapboxMap().getCameraState().getZoom(), 1e-6);
    }
}
