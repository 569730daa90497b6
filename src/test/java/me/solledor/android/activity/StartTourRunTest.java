package me.solledor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.broadcast.ApiClient;
import backend.BackendServer;
import me.solledor.android.R;

/** Issue 11: the start-tour screen leads to the directions and the tour detail, and ends the tour. */
@RunWith(RobolectricTestRunner.class)
public class StartTourRunTest {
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

    @Test
    public void directionsDetailAndEndTour() throws Exception {
        TourRun.current("1");
        Application app = RuntimeEnvironment.getApplication();
        StartTourActivity start = Robolectric.buildActivity(StartTourActivity.class).setup().get();

        start.findViewById(R.id.directions_btn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GetDirectionActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(GetDirectionActivity.class, next).setup().get().isFinishing());

        start.findViewById(R.id.bottom_button).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), next.getComponent().getClassName());

        start.findViewById(R.id.end_tour_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
