/*
 * Checks the explore tour list against a backend started once for the class. A Robolectric
 * MainActivity hosts a RouteListFragment, and a refresh makes its presenter start a service
 * request. answer() runs that request through AppService by hand and reads the tours it leaves in
 * the session state. The first answer must be in distance order from a fixed point, with only the
 * first tour marked closest. A returned sort choice of rating then asks again, and that answer
 * must be in descending Bayes average.
 */
package me.solledor.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.service.AppService;

/**
 * The explore tour list asks the backend replacement for tours; its presenter groups the reply
 * (featured, then distance bands) and sorts it by distance from the user, marking the closest
 * tour, or by rating, best first.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteListGroupingTest {
    /**
     * Extra key under which a started service intent carries its requester's hash code; answer()
     * matches it against the presenter to pick out the list's own request.
     */
    private static final String OWNER = "me.solledor.android.service.task.action.REQUEST_OWNER";
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    @Test
    public void exploreListIsSortedByDistanceWithTheClosestMarkedOrByRatingBestFirst() throws Exception {
        // Fixes the unit preference to kilometres before anything loads.
        AppPrefs.setUnit("km");
        SessionState session = SolleDorApp.getInstance().getAppState();
        Location amsterdam = new Location("test");
        amsterdam.setLatitude(52.37);
        amsterdam.setLongitude(4.89);
        // The session's last known location is set before the fragment exists, so the distance
        // order and closest mark are taken from this point.
        session.setLastKnownLocation(amsterdam);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putInt("loadFrom", 2);
        args.putString("q", "All");
        RouteListFragment list = RouteListFragment.newInstance(args);
        // commitNow attaches the fragment at once, so its presenter exists before onRefresh is
        // called.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();

        list.onRefresh();
        List<Tour> byDistance = answer(list, session);
        assertTrue(byDistance.size() >= 3);
        // Only the first tour may carry the closest mark; the loop below checks that every later
        // one is unmarked.
        assertTrue(byDistance.get(0).isClosetTour());
        for (int i = 1; i < byDistance.size(); i++) {
            assertFalse(byDistance.get(i).isClosetTour());
            // Allows 0.01 km of slack for near ties: 1.245 km followed by 1.240 km still passes,
            // while 1.260 followed by 1.240 fails.
            assertTrue(distanceKm(byDistance.get(i - 1), amsterdam) <= distanceKm(byDistance.get(i), amsterdam) + 0.01);
        }

        // Request code 1 with a "sort" extra of "rating" plays the part of the sort screen
        // returning, which makes the list ask again.
        list.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("sort", "rating"));
        List<Tour> byRating = answer(list, session);
        assertEquals(byDistance.size(), byRating.size());
        for (int i = 1; i < byRating.size(); i++) {
            assertFalse(byRating.get(i).isClosetTour());
            // Ratings must not rise down the list; position 0 is not checked for the closest mark
            // here.
            assertTrue(byRating.get(i - 1).getBayesAverage() >= byRating.get(i).getBayesAverage());
        }
    }

    /** Runs the presenter's route request through AppService and waits for the grouped list. */
    private static List<Tour> answer(RouteListFragment list, SessionState session) throws InterruptedException {
        // Drains every started service intent and keeps the last whose owner extra equals the
        // presenter's hash, discarding the others.
        Intent request = null;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getIntExtra(OWNER, 0) == list.presenter.hashCode()) {
                request = next;
            }
        }
        assertTrue("the list asked for tours", request != null);
        // Emptied first so the poll below only ends on a fresh answer; a leftover list would end
        // it at once.
        session.getRouteList().clear();
        // Delivers one start command, with flags 0 and start id 1, to a service built from the
        // picked request.
        Robolectric.buildService(AppService.class, request).create().startCommand(0, 1);
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper so posted
        // results arrive; if nothing comes an empty copy is returned and the callers' size checks
        // fail.
        for (int i = 0; i < 100 && session.getRouteList().isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return new ArrayList<>(session.getRouteList());
    }

    private static double distanceKm(Tour tour, Location from) {
        tour.calculateDistance(from);
        Location start = new Location("tour");
        // Measured to the tour's first stop; distanceTo gives metres, so 2500 m becomes 2.5 km.
        start.setLatitude(tour.getLocations().get(0).getLatitude());
        start.setLongitude(tour.getLocations().get(0).getLongitude());
        return start.distanceTo(from) / 1000.0;
    }
}
