/*
 * Runs the download screen, opened with CheckoutTest's tap action for the free route, against a
 * backend started once for the class, with a fresh WorkManager and a signed-in user before each
 * test. Progress is judged from outside the screen: TourRepository.isRouteFull, the files in the
 * route's download directory, the group adapter's rows and the map tile regions.
 * ShadowLooper.idleMainLooper with 31 seconds advances the looper clock past the retry delay,
 * while the TourJobs pump calls run the started services and let real time pass.
 */
package me.solledor.android.tour;

import static start.AppRun.app;
import static me.solledor.android.tour.TourJobs.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.common.TileStore;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.adapter.TourGroupAdapter;
import app.broadcast.ApiClient;
import app.util.FileUtils2;
import app.util.TourRepository;
import backend.BackendServer;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.DownloadItem;
import me.solledor.android.model.TourLocation;

/**
 * Downloading a tour: a file served with the wrong MD5 is fetched again; a lost connection stops the download;
 * a device without free space does not start it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    @Before
    public void signIn() throws Exception {
        // Mounts shared storage so the free-space check reads the disk; the no-space test switches
        // the storage state afterwards to change that.
        TourJobs.initWorkManager();
        TourJobs.signIn(BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
    }

    private static String free() {
        // Route ids go to the API and TourRepository as strings, so the int constant is turned
        // into its decimal text.
        return String.valueOf(BackendServer.FREE_ROUTE);
    }

    /** The next fetch of the first stop's audio gets half the file. */
    private static void firstClipServedWrong() throws Exception {
        String url = ApiClient.api.getRouteDetail(free(), "en").execute().body().getLocations().get(0).getClipUrl();
        // The server is given only the part after the last '/', so for a URL ending in
        // "/clips/a.mp3" it gets "a.mp3".
        server.serveWrongOnce(url.substring(url.lastIndexOf('/') + 1));
    }

    /** The fraction each group row shows by its title: one only, "3/5" while it downloads, "5/5 complete" when done. */
    private static List<String> fractions(RecyclerView groups) {
        // For each group the list is scrolled to its position and the looper idled, because
        // findViewHolderForAdapterPosition finds only rows that have been bound.
        List<? extends ExpandableGroup> shownGroups = ((TourGroupAdapter) groups.getAdapter()).getGroups();
        List<String> fractions = new ArrayList<>();
        for (int i = 0; i < shownGroups.size(); i++) {
            groups.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            List<String> row = start.AppRun.texts(groups.findViewHolderForAdapterPosition(i).itemView);
            // A row must show exactly two texts, the fraction first and the group's title second.
            assertEquals(List.of(row.get(0), shownGroups.get(i).getTitle()), row);
            android.widget.ProgressBar bar = groups.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.progress_tour_item);
            // A hidden bar is not checked; a shown bar with progress 3 and max 5 must sit next to
            // the text "3/5".
            assertTrue("a pending group's bar fills as its fraction", !bar.isShown() || row.get(0).equals(bar.getProgress() + "/" + bar.getMax()));
            fractions.add(row.get(0));
        }
        return fractions;
    }

    @Test
    public void aFileServedWrongIsFetchedAgain() throws Exception {
        firstClipServedWrong();
        // 1500 ms is meant to catch the download while it is still in progress; the checks below
        // require at least one group that is not yet complete.
        Activity screen = Robolectric.buildActivity(DownloadManagerActivity.class, CheckoutTest.tapAction(BackendServer.FREE_ROUTE)).setup().get();
        TourJobs.pumpFor(1500);
        // while it downloads, the list shows each file group (Tour, Audio...) with its progress
        assertFalse(TourRepository.isRouteFull(free()));
        RecyclerView groups = screen.findViewById(R.id.id_7f0a047b);
        assertTrue(((TourGroupAdapter) groups.getAdapter()).getGroups().size() >= 2);
        List<String> shown = fractions(groups);
        // The backreference makes a complete row's two numbers equal: "5/5 complete" and "3/5"
        // match, "4/5 complete" does not.
        assertTrue(shown.toString(), shown.stream().allMatch(f -> f.matches("\\d+/\\d+|(\\d+)/\\1 complete"))
                && shown.stream().anyMatch(f -> !f.endsWith("complete")));
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);   // WorkManager's back-off before it fetches the file again
        pumpUntil(() -> TourRepository.isRouteFull(free()));
        for (TourLocation stop : ApiClient.api.getRouteDetail(free(), "en").execute().body().getLocations()) {
            // Each stop's file name comes from its id and clip URL, and the file's MD5 must equal
            // the one the API serves, so the first clip must hold the fetched-again copy and not
            // the half file.
            File clip = new File(FileUtils2.getDownloadDir(app(), free()), FileUtils2.buildFileName(stop.getId(), stop.getClipUrl()));
            try (FileInputStream in = new FileInputStream(clip)) {
                assertEquals(clip.getName(), stop.getClipMD5(), FileUtils2.md5Hex(in));
            }
        }
        // the screen's progress groups are complete, and the offline map region is kept
        for (ExpandableGroup<?> group : ((TourGroupAdapter) groups.getAdapter()).getGroups()) {
            for (Object item : group.getItems()) {
                // Every item in every group must report 100, not only the first clip's group.
                assertEquals(group.getTitle(), 100, ((DownloadItem) item).getDownloadProgressValue());
            }
        }
        shown = fractions(groups);
        assertTrue(shown.toString(), shown.stream().allMatch(f -> f.matches("(\\d+)/\\1 complete")));
        List<String> regions = new ArrayList<>();
        // The regions list is filled in a callback, so the check below polls until the free
        // route's id is present.
        TileStore.create().getAllTileRegions(all -> all.getValue().forEach(r -> regions.add(r.getId())));
        pumpUntil(() -> regions.contains(free()));
    }

    @Test
    public void aLostConnectionStopsTheDownload() throws Exception {
        firstClipServedWrong();
        Robolectric.buildActivity(DownloadManagerActivity.class, CheckoutTest.tapAction(BackendServer.FREE_ROUTE)).setup();
        TourJobs.pumpFor(1000);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network followed by the connectivity broadcast is how the lost connection
        // is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The app state clearing its download route is the sign that the download stopped.
        pumpUntil(() -> SolleDorApp.getInstance().getAppState().getDownloadRoute() == null);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);   // past the back-off: the file is not fetched again
        TourJobs.pumpFor(2000);
        // With the half-served first clip never fetched again, the route must stay incomplete.
        assertFalse(TourRepository.isRouteFull(free()));
    }

    @Test
    public void noFreeSpaceKeepsTheDownloadFromStarting() throws Exception {
        // shared storage removed: the app reads the device's own storage, which has no space free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Robolectric.buildActivity(DownloadManagerActivity.class, CheckoutTest.tapAction(BackendServer.FREE_ROUTE)).setup();
        TourJobs.pumpFor(1500);
        // Nothing may be written to the route's download directory when the space check fails.
        assertEquals(List.of(), List.of(new File(FileUtils2.getDownloadDir(app(), free())).list()));
        assertFalse(TourRepository.isRouteFull(free()));
        String told = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Any whole number of megabytes is accepted, so "Not enough free space. This tour needs 12
        // MB." matches.
        assertTrue(told, told.matches("Not enough free space\\. This tour needs \\d+ MB\\."));
    }
}
