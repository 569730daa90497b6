package me.solledor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ImageButton;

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

import app.broadcast.ApiClient;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;

/** Issue 11: the outdoor player narrates the stops by hand and when a fix falls inside a stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourRun.CopiedServiceIntents.class)
public class OutdoorPlayerRunTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        server.stop();
    }

    private static PlayerActivity open(Tour tour, boolean locationPermitted) throws Exception {
        TourRun.clipsPlayable(tour);
        TourRun.deviceLocation(locationPermitted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("reloadPlayer", true).putExtra("index", 0);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TourRun.runRequests();
        return player;
    }

    private static boolean playing(PlayerActivity player) {
        ImageButton play = player.findViewById(R.id.player_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_media_pause;
    }

    /** The current stop plays to its end, then the user walks into the given stop. */
    private static void walkInto(TourLocation stop) throws Exception {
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

        player.findViewById(R.id.player_next).performClick();
        TourRun.runRequests();
        assertEquals(1, session.getCurrentPlayingIndex());
        assertEquals(true, playing(player));

        walkInto(tour.getLocations().get(2));
        assertEquals(2, session.getCurrentPlayingIndex());
        assertEquals(true, playing(player));
    }

    @Test
    public void withoutLocationPermissionAFixStartsNothing() throws Exception {
        Tour tour = TourRun.current("1");
        SessionState session = SolleDorApp.getInstance().getAppState();
        open(tour, false);
        walkInto(tour.getLocations().get(2));
        assertEquals(0, session.getCurrentPlayingIndex());
    }

    @Test
    public void aStopWithNoAudioFileEndsAtOnce() throws Exception {
        Tour tour = TourRun.current("1");
        tour.getLocations().get(1).setClipUrl(null);
        SessionState session = SolleDorApp.getInstance().getAppState();
        PlayerActivity player = open(tour, true);
        player.findViewById(R.id.player_next).performClick();
        TourRun.runRequests();
        assertEquals(1, session.getCurrentPlayingIndex());
        assertEquals(false, playing(player));
    }
}
