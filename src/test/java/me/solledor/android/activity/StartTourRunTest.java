/*
 * Runs the start-tour screen against a local backend and checks four paths with Robolectric. The
 * paths are the directions, tour-detail and end-tour buttons; the start image, start point, street
 * view and a failing music sign-in; a downloaded tour shown with no connection; and a rating and a
 * tour start made offline that reach the server once the connection returns. Each test first makes
 * tour "1" current through TourRun.current, and only then builds the activity. Started activities
 * and services are read from Robolectric's queues and driven by hand. Waits come from TourRun's
 * loops of short sleeps and main-looper idling.
 */
package me.solledor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.route.RouteStartFragment;
import app.route.StartTourFragment;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.model.Tour;
import me.solledor.android.service.BackgroundService;
import start.AppRun;

/** The start-tour screen: start point, playlist step, directions, tour detail, end tour. */
@RunWith(RobolectricTestRunner.class)
public class StartTourRunTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        // One backend serves the whole class, so every test reads and writes the same server
        // state, such as ratings and route_start events.
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
     * has it.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void directionsDetailAndEndTour() throws Exception {
        // Fetches tour 1 from the backend and stores it as the current and monitored route, before
        // the activity is built.
        TourRun.current("1");
        Application app = RuntimeEnvironment.getApplication();
        StartTourActivity start = Robolectric.buildActivity(StartTourActivity.class).setup().get();

        AppRun.tap(start.findViewById(R.id.directions_btn));
        // getNextStartedActivity removes and returns the oldest queued intent, so each call
        // consumes one start.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GetDirectionActivity.class.getName(), next.getComponent().getClassName());
        // Building the target with that very intent checks that it does not finish itself on the
        // extras it is given.
        assertFalse(Robolectric.buildActivity(GetDirectionActivity.class, next).setup().get().isFinishing());

        // Taps the panel handle only when the panel is not already EXPANDED; a second tap would
        // collapse it.
        TourRun.showPanel(start);
        AppRun.tap(start.findViewById(R.id.bottom_button));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), next.getComponent().getClassName());

        AppRun.tap(start.findViewById(R.id.collapse_button)); // the open panel hides the top bar: its handle closes it
        AppRun.settle();
        // Only the confirmation dialog's appearance is checked; none of its buttons is pressed, so
        // the tour is not ended.
        AppRun.tap(start.findViewById(R.id.end_tour_button));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startPointImageThenStreetViewAndThePlaylistSignInError() throws Exception {
        TourRun.current("1");
        Application app = RuntimeEnvironment.getApplication();
        StartTourActivity start = Robolectric.buildActivity(StartTourActivity.class).setup().get();

        // online: the first stop's served image and street address
        TourRun.await("start image loaded", () -> start.imageLoaded);
        // When the served image loads, the street-view container stays GONE.
        assertEquals(View.GONE, start.findViewById(R.id.street_view_container).getVisibility());
        assertEquals("Square 1", text(start.getWindow().getDecorView(), R.id.address_txt));
        // the second page names the start point the server gives
        start.<androidx.viewpager2.widget.ViewPager2>findViewById(R.id.main_viewpager).setCurrentItem(1, false);
        // page idles the main looper, then returns the RouteStartFragment that has a view; it
        // throws if ViewPager2 has not created that page.
        View startPage = TourRun.page(start, RouteStartFragment.class).getView();
        assertEquals("Main square", text(startPage, R.id.description_text));
        assertFalse("a tour with a route", AppRun.texts(startPage).contains(start.getString(R.string.tour_no_route)));

        // the collapsed panel shows the live panorama of the maps library
        AppRun.tap(start.findViewById(R.id.end_tour_button));
        // TourRun.settle runs 15 rounds of a 20 ms sleep and a main-looper idle, about 300 ms in
        // all.
        TourRun.settle();
        assertEquals(View.VISIBLE, start.findViewById(R.id.street_view_container).getVisibility());
        // The container holds the maps library's panorama fragment, not just a visible empty view.
        assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.street_view_container) instanceof SupportStreetViewPanoramaFragment);

        // the playlist asks the music service's sign-in, whose web page cannot be reached here
        start.<androidx.viewpager2.widget.ViewPager2>findViewById(R.id.main_viewpager).setCurrentItem(0, false);
        View music = TourRun.page(start, StartTourFragment.class).getView();
        TourRun.showPanel(start);
        AppRun.tap(music.findViewById(R.id.open_playlist_button));
        Intent login = shadowOf(app).getNextStartedActivity();
        // The class is known only from the intent at run time, hence the raw Class cast; the
        // controller is kept so the activity can be set up after its calling activity is set.
        ActivityController<?> c = Robolectric.buildActivity((Class) Class.forName(login.getComponent().getClassName()), login);
        Activity signIn = (Activity) c.get();
        // The calling activity is set before setup drives the lifecycle, so the result the sign-in
        // sets is addressed to the start screen.
        shadowOf(signIn).setCallingActivity(start.getComponentName());
        c.setup();
        // a late server answer may show its own dialog after the sign-in's, so look the sign-in's up
        WebView page = null;
        // Scans all shown dialogs, because a later server dialog may be the latest one; if no
        // LoginDialog is found, page stays null and the next line throws.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof com.spotify.sdk.android.auth.webview.LoginDialog) page = d.findViewById(com.spotify.sdk.android.auth.R.id.com_spotify_sdk_login_webview);
        }
        // Reports a host-lookup failure for the last URL the web view loaded, as an unreachable
        // sign-in page would.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(page).getLastLoadedUrl());
        TourRun.settle();
        assertTrue(signIn.isFinishing());
        // Robolectric does not deliver results by itself, so the sign-in's result code and intent
        // are handed back to the start screen here.
        shadowOf(start).receiveResult(login, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // The actual status text is the failure message, so a wrong text shows up in the report.
        assertTrue(text(music, R.id.spotify_status_text), text(music, R.id.spotify_status_text).startsWith("Music sign-in failed"));
    }

    @Test
    public void offlineADownloadedTourShowsItsSavedStartImage() throws Exception {
        Tour tour = TourRun.current("1");
        // The images are fetched while the shadow still reports a network; the next line changes
        // only what ConnectivityManager reports to the app.
        TourRun.downloaded(tour);
        Application app = RuntimeEnvironment.getApplication();
        // A null active NetworkInfo makes the app see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        StartTourActivity start = Robolectric.buildActivity(StartTourActivity.class).setup().get();
        TourRun.await("saved start image loaded", () -> start.imageLoaded);
        assertEquals("Square 1", text(start.getWindow().getDecorView(), R.id.address_txt));
        assertEquals(View.GONE, start.findViewById(R.id.street_view_container).getVisibility());
    }

    @Test
    public void aRatingAndAPlayGivenOfflineAreSentWhenTheConnectionReturns() throws Exception {
        // Stores the demo user's tokens in AppPrefs, so offline actions are recorded for that
        // account.
        TourRun.signIn();
        Tour tour = TourRun.current("1");
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same online state can be restored at the end.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // The service starts while online, so it is already running when the connectivity
        // broadcast arrives.
        TourRun.runService(BackgroundService.class, new Intent(app, BackgroundService.class));
        shadowOf(cm).setActiveNetworkInfo(null);

        // the rating screen hands four stars back to the start-tour screen while offline: kept for later
        StartTourActivity start = Robolectric.buildActivity(StartTourActivity.class).setup().get();
        // Calls onActivityResult directly with a rating of 4, as the rating screen would return
        // it.
        start.onActivityResult(10002, 20002, new Intent().putExtra("rating", 4));
        TourRun.runRequests();
        // Tour id "1" becomes route 1, the key the server stores ratings and events under.
        int route = Integer.parseInt(tour.getId());
        // A null rating means the server recorded nothing while offline.
        assertEquals(null, server.rating(BackendServer.DEMO_EMAIL, route));
        // the tour detail screen, given the location permission at the first stop, starts the tour: the play is kept for later
        RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent(app, RouteDetailActivity.class).putExtra("source", "List")).setup().get();
        // Places the device at the first stop's coordinates, the precondition for starting the
        // tour from the detail page.
        me.solledor.android.SolleDorApp.getInstance().getAppState().setLastKnownLocation(TourRun.fix(tour.getLocations().get(0).getLatitude(), tour.getLocations().get(0).getLongitude()));
        // Delivers a granted fine-location result to the detail fragment without any system
        // dialog.
        TourRun.page(detail, app.route.TourDetailFragment.class).onRequestPermissionsResult(12,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        TourRun.runRequests();
        // The expected event is email, "|", route id and " Offline", for example the demo email
        // followed by "|1 Offline".
        String play = BackendServer.DEMO_EMAIL + "|" + route + " Offline";
        assertFalse(server.events("route_start").contains(play));

        // the connection returns: the background service sends both
        shadowOf(cm).setActiveNetworkInfo(online);
        // The stored online NetworkInfo is restored before the broadcast, so receivers that check
        // the connection find it up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // requestsUntil runs up to 50 rounds of runRequests, since each reply may start the next
        // request.
        TourRun.requestsUntil("rating sent", () -> Integer.valueOf(4).equals(server.rating(BackendServer.DEMO_EMAIL, route)));
        // Once the rating is sent, the locally kept rating is cleared to an empty string.
        assertEquals("", AppPrefs.getRouteRating());
        TourRun.requestsUntil("play sent", () -> server.events("route_start").contains(play));
    }
}
