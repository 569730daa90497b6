package me.solledor.android.tour;

import static me.solledor.android.tour.TourJobs.app;
import static me.solledor.android.tour.TourJobs.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.FileUtils2;
import app.util.TourRepository;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;

/** Checkout from the tour detail screen: free tours bought on the server and downloaded; paid ones go to billing. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = TourJobs.startServer();
    }

    @AfterClass
    public static void stopServer() {
        TourJobs.stopServer(server);
    }

    @Before
    public void signIn() throws Exception {
        TourJobs.initWorkManager();
        TourJobs.signIn(BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
    }

    /** Opens the detail screen of a tour as a list tap does and taps its action button. */
    private static Intent tapAction(int routeId) throws Exception {
        Tour tour = app.broadcast.ApiClient.api.getRouteDetail(String.valueOf(routeId), "en").execute().body();
        SolleDorApp.getInstance().getAppState().setCurrentRoute(tour);
        Activity detail = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent(app(), RouteDetailActivity.class).putExtra("source", "List")).setup().get();
        pumpUntil(() -> SolleDorApp.getInstance().getAppState().getCurrentRoute().getTitle() != null);
        TourJobs.click(detail, R.id.poi_detail_action_layout);
        Intent[] next = new Intent[1];
        pumpUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void freeTourIsBoughtOnTheServerAndDownloaded() throws Exception {
        Intent checkout = tapAction(BackendServer.FREE_ROUTE);
        assertEquals(DownloadManagerActivity.class.getName(), checkout.getComponent().getClassName());
        Robolectric.buildActivity(DownloadManagerActivity.class, checkout).setup();

        pumpUntil(() -> server.hasPurchased(BackendServer.DEMO_EMAIL, BackendServer.FREE_ROUTE));
        String id = String.valueOf(BackendServer.FREE_ROUTE);
        pumpUntil(() -> TourRepository.isRouteFull(id));
        Tour saved = TourRepository.getFullRoute(id);
        assertEquals(3, saved.getLocations().size());
        Set<String> onDisk = new HashSet<>();
        for (File f : new File(FileUtils2.getDownloadDir(app(), id)).listFiles()) {
            try (FileInputStream in = new FileInputStream(f)) {
                onDisk.add(FileUtils2.md5Hex(in));
            }
        }
        Tour served = app.broadcast.ApiClient.api.getRouteDetail(id, "en").execute().body();
        for (TourLocation stop : served.getLocations()) {
            assertTrue("stop audio on disk with its MD5", onDisk.contains(stop.getClipMD5()));
        }
    }

    @Test
    public void paidTourGoesToBillingWhichAnswersUnpaid() throws Exception {
        Intent checkout = tapAction(BackendServer.PAID_ROUTE);
        assertEquals(DownloadManagerActivity.class.getName(), checkout.getComponent().getClassName());
        Robolectric.buildActivity(DownloadManagerActivity.class, checkout).setup();
        TourJobs.pumpFor(3000);

        assertFalse(server.hasPurchased(BackendServer.DEMO_EMAIL, BackendServer.PAID_ROUTE));
        assertFalse(TourRepository.isRouteFull(String.valueOf(BackendServer.PAID_ROUTE)));
    }
}
