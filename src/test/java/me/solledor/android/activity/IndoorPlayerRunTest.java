package me.solledor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.broadcast.ApiClient;
import backend.BackendServer;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

/** Issue 11: the indoor player plays the served tour's stops through its playback service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourRun.CopiedServiceIntents.class)
public class IndoorPlayerRunTest {
    private static final int PLAY = 2131362890, NEXT = 2131362883, PLAY_STATE = 2131363192;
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

    private static IndoorPlayerActivity open(Tour tour) throws Exception {
        TourRun.clipsPlayable(tour);
        TourRun.deviceLocation(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndoorPlayerActivity.class)
                .putExtra("reloadPlayer", true).putExtra("index", 0);
        IndoorPlayerActivity player = Robolectric.buildActivity(IndoorPlayerActivity.class, intent).setup().get();
        TourRun.runRequests();
        return player;
    }

    private static int playState(IndoorPlayerActivity player) {
        return (Integer) player.findViewById(PLAY).getTag(PLAY_STATE);
    }

    @Test
    public void chapterThenNextPlaysStopsUntilThePreviewEnds() throws Exception {
        Tour tour = TourRun.current("6");
        SessionState session = SolleDorApp.getInstance().getAppState();
        IndoorPlayerActivity player = open(tour);
        // the first entry is the chapter heading: nothing to play there
        assertEquals(0, session.getCurrentPlayingIndex());
        assertNotEquals("not playing", 1, playState(player));

        for (int stop = 1; stop <= 2; stop++) {
            player.findViewById(NEXT).performClick();
            TourRun.runRequests();
            assertEquals(stop, session.getCurrentPlayingIndex());
            assertEquals("playing", 1, playState(player));
        }

        player.findViewById(PLAY).performClick();
        TourRun.runRequests();
        assertEquals("paused", 2, playState(player));

        // a tour that is not downloaded is a preview: past its first stops the purchase prompt shows
        player.findViewById(NEXT).performClick();
        TourRun.runRequests();
        assertEquals(2, session.getCurrentPlayingIndex());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
