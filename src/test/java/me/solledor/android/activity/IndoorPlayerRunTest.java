package me.solledor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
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

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.util.AppPrefs;
import me.solledor.android.activity.arcore.AugmentedFacesActivity;
import me.solledor.android.activity.arcore.LocationActivity;
import me.solledor.android.activity.arcore.PlacesObjectActivity;
import me.solledor.android.activity.arcore.VRVideoPlayingActivity;
import me.solledor.android.model.SectionLabel;
import me.solledor.android.service.BatteryAlertService;
import static org.robolectric.Shadows.shadowOf;

import backend.BackendServer;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;

/** The indoor player plays the served tour's stops through its playback service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourRun.CopiedServiceIntents.class)
public class IndoorPlayerRunTest {
    private static final int PLAY = 2131362890, NEXT = 2131362883, PREVIOUS = 2131362880, PLAY_STATE = 2131363192, TITLE = 2131362897;
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    private static IndoorPlayerActivity open(Tour tour) throws Exception {
        return open(tour, new Intent(RuntimeEnvironment.getApplication(), IndoorPlayerActivity.class)
                .putExtra("reloadPlayer", true).putExtra("index", 0));
    }

    private static IndoorPlayerActivity open(Tour tour, Intent intent) throws Exception {
        TourRun.clipsPlayable(tour);
        TourRun.deviceLocation(true);
        IndoorPlayerActivity player = Robolectric.buildActivity(IndoorPlayerActivity.class, intent).setup().get();
        TourRun.runRequests();
        return player;
    }

    private static int playState(IndoorPlayerActivity player) {
        return (Integer) player.findViewById(PLAY).getTag(PLAY_STATE);
    }

    /** The title line shows "n. Title" of the indoor entry playing. */
    private static void titleShows(IndoorPlayerActivity player, SectionLabel entry) {
        assertEquals(List.of(entry.getPositionOnSection() + ". " + entry.getTitle()), start.AppRun.texts(player.findViewById(TITLE)));
    }

    @Test
    public void chapterThenNextPlaysStopsUntilThePreviewEnds() throws Exception {
        Tour tour = TourRun.current("6");
        SessionState session = SolleDorApp.getInstance().getAppState();
        IndoorPlayerActivity player = open(tour);
        // the first entry is the chapter heading: nothing to play there
        assertEquals(0, session.getCurrentPlayingIndex());
        assertNotEquals("not playing", 1, playState(player));

        // the controls stay on screen while a stop plays
        for (int stop : new int[]{1, 2, 1, 2}) {
            start.AppRun.tap(player.findViewById(stop > session.getCurrentPlayingIndex() ? NEXT : PREVIOUS));
            TourRun.runRequests();
            assertEquals(stop, session.getCurrentPlayingIndex());
            assertEquals("playing", 1, playState(player));
            titleShows(player, tour.getIndoorLocations().get(stop));
        }

        start.AppRun.tap(player.findViewById(PLAY));
        TourRun.runRequests();
        assertEquals("paused", 2, playState(player));

        // a tour that is not downloaded is a preview: past its first stops the purchase prompt shows
        start.AppRun.tap(player.findViewById(NEXT));
        TourRun.runRequests();
        assertEquals(2, session.getCurrentPlayingIndex());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static final int CHAPTERS = 2131362960, IMAGES = 2131363558, SCRIPT = 2131362894, SCRIPT_PANEL = 2131362599,
            SCRIPT_TITLE = 2131362423, SPEED = 2131363529, SPEED_TEXT = 2131363405, AR = 2131362404, END_TOUR = 2131362062,
            EXIT_CONFIRM = 2131363315, AR_VIEW = 2131361924, HINT_CLOSE = 2131362546, REWIND = 2131362892, FORWARD = 2131362893,
            AR_BADGE = 2131362291, SECTION_MARKER = 2131363499, NEXT_SECTION_MARKER = 2131363516, NEXT_PREVIEW = 2131361968;

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Wholly on the screen: not cut off by the window, a scrolled parent or the list's edge. */
    private static boolean inSight(View v) {
        android.graphics.Rect shown = new android.graphics.Rect();
        return v.isShown() && v.getGlobalVisibleRect(shown) && shown.width() == v.getWidth() && shown.height() == v.getHeight();
    }

    private static int dp(View v, int dp) {
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }

    /** The list's rows in sight, by adapter position: each as wide as a stop's row, a thumbnail 90dp high. */
    private static Map<Integer, View> rowsInSight(RecyclerView list) {
        Map<Integer, View> rows = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i), thumbnail = row.findViewById(me.solledor.android.R.id.thumbnail);
            if (!inSight(row)) continue;
            assertEquals("row width", dp(row, 160), row.getWidth());
            assertTrue("small thumbnail", !thumbnail.isShown() || thumbnail.getHeight() == dp(row, 90));
            rows.put(list.getChildAdapterPosition(row), row);
        }
        return rows;
    }

    /** Drags the list with a finger, a third of its width at a time, until the row is in sight. */
    private static View dragTo(RecyclerView list, int position) {
        for (int i = 0; i < 20; i++) {
            View row = rowsInSight(list).get(position);
            if (row != null) return row;
            boolean ahead = list.getChildAdapterPosition(list.getChildAt(0)) < position;
            start.AppRun.drag(list, (ahead ? -1 : 1) * list.getWidth() / 3f, 0);
        }
        throw new AssertionError("row " + position + " not dragged into sight");
    }

    /** Lets the stop play to its last seconds, when the list marks what comes next; the duration row, dragged into sight. */
    private static View durationRowNearTheEnd(RecyclerView chapters) throws InterruptedException {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.SECONDS);
        TourRun.runRequests();
        return dragTo(chapters, 3);
    }

    /** The name on the AR view's marker, as it draws it. */
    private static String markerName(android.app.Activity arView) throws ReflectiveOperationException {
        java.lang.reflect.Field points = me.solledor.android.widget.DrawSurfaceView.class.getDeclaredField("points");
        points.setAccessible(true);
        List<?> markers = (List<?>) points.get(arView.findViewById(me.solledor.android.R.id.ar_surface_view));
        return ((me.solledor.android.model.GeoPoint) markers.get(0)).description;
    }

    private static boolean marker(View row, int id) {
        View marker = row.findViewById(id);
        return inSight(marker) && marker.getWidth() == dp(row, 8) && marker.getHeight() == dp(row, 8);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720x1280 screen
    public void aDownloadedTourChaptersImagesScriptSpeedArAndExit() throws Exception {
        Tour served = TourRun.current("6");
        // the stops' AR, each with its own served file: a 360 video, then a placed object, a texture and a face effect
        String media = server.baseUrl() + "media/";
        List<me.solledor.android.model.TourLocation> stops = served.getLocations();
        stops.get(0).setHas360Video(true);
        stops.get(0).setVideo360(media + "ar0.tone.wav");
        String[] objectTypes = {"place_object", "texture", "augmented_face"};
        for (int i = 1; i < stops.size(); i++) {
            stops.get(i).setAnimationObjectType(objectTypes[i - 1]);
            stops.get(i).setAnimationObjectSfb(media + "ar" + i + ".photo.png");
        }
        Tour tour = TourRun.downloaded(served);
        SessionState session = SolleDorApp.getInstance().getAppState();
        TourRun.deviceLocation(true);
        // started as a user starts it: the detail of the served tour (an indoor tour has no route),
        // its start action, then the start-tour screen's start
        session.setCurrentRoute(served);
        IndoorPlayerActivity player = open(tour, TourRun.startFromDetail(IndoorPlayerActivity.class));
        List<SectionLabel> entries = session.getCurrentRoute().getIndoorLocations();
        int stop = 2;

        // at first open the controls are in sight under the chapter list, and the AR icon shows (no badge: no AR at a chapter)
        for (int control : new int[]{PREVIOUS, REWIND, PLAY, FORWARD, NEXT, SCRIPT, END_TOUR}) {
            assertTrue("in sight: " + player.findViewById(control), inSight(player.findViewById(control)));
        }
        assertTrue("AR icon", ((android.widget.ImageView) player.findViewById(AR)).getDrawable() != null);
        assertFalse(player.findViewById(AR_BADGE).isShown());

        // the chapter list holds every entry and a footer; a stop's row, dragged into sight, shows its
        // number, title and thumbnail, and a tap on it plays the stop with its image
        RecyclerView chapters = player.findViewById(CHAPTERS);
        assertEquals(entries.size() + 1, chapters.getAdapter().getItemCount());
        View row = dragTo(chapters, stop);
        assertEquals(List.of(String.valueOf(entries.get(stop).getPositionOnSection()), entries.get(stop).getTitle()), start.AppRun.texts(row));
        assertTrue("thumbnail", ((android.widget.ImageView) row.findViewById(me.solledor.android.R.id.thumbnail)).getDrawable() != null);
        start.AppRun.tap(row);
        TourRun.runRequests();
        assertEquals(stop, session.getCurrentPlayingIndex());
        assertEquals("playing", 1, playState(player));
        titleShows(player, entries.get(stop));
        assertEquals(1, ((ViewPager) player.findViewById(IMAGES)).getAdapter().getCount());
        // the background music service plays the entry's track with it
        assertTrue("music", TourRun.running(me.solledor.android.service.AppOverlayMusicBackgoundPlayerSerive.class).isPlaying2());

        // a finger drag brings every row in sight in turn: the sections' titles, the stops' numbers and
        // titles (the playing one its title only), the first section's duration, the footer's end-tour action
        dragTo(chapters, 0);
        Map<Integer, List<String>> seen = new TreeMap<>();
        int footer = entries.size();
        for (int i = 0; i < 20 && !seen.containsKey(footer); i++) {
            rowsInSight(chapters).forEach((position, shown) -> seen.put(position, start.AppRun.texts(shown)));
            start.AppRun.drag(chapters, -chapters.getWidth() / 3f, 0);
        }
        assertEquals(List.of(List.of("Ground floor"), List.of("1", "The Horse"), List.of("The Thinker"), List.of("15:00"),
                List.of("First floor"), List.of("1", "Harbour at Dusk"), List.of("2", "Portrait of a Lady"),
                List.of(player.getString(me.solledor.android.R.string.player_end_tour))), new ArrayList<>(seen.values()));
        // near the stop's end, the duration row marks the section of what comes next with a small shape
        View duration = durationRowNearTheEnd(chapters);
        assertTrue("section's marker", marker(duration, SECTION_MARKER));
        assertFalse(duration.findViewById(NEXT_SECTION_MARKER).isShown());

        start.AppRun.tap(player.findViewById(HINT_CLOSE)); // the directions hint at the top, over the AR view's icon, closed first

        // on a device with OpenGL ES 3, a stop with AR shows the badge and its icon; a touch on the icon
        // opens the stop's AR screen with its downloaded file, whose close returns to the player; the AR
        // view's marker names the stop playing, before and after the chapter break and at the last stop
        android.content.pm.ConfigurationInfo gles3 = new android.content.pm.ConfigurationInfo();
        gles3.reqGlEsVersion = 0x30000;
        shadowOf((android.app.ActivityManager) player.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles3);
        Object[][] arStops = {{1, VRVideoPlayingActivity.class, "ar0.tone.wav"}, {2, PlacesObjectActivity.class, "ar1.photo.png"},
                {6, AugmentedFacesActivity.class, "ar3.photo.png"}, {5, LocationActivity.class, "ar2.photo.png"}};
        for (Object[] arStop : arStops) {
            @SuppressWarnings("unchecked") Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>) arStop[1];
            start.AppRun.tap(dragTo(chapters, (Integer) arStop[0]));
            TourRun.runRequests();
            SectionLabel playing = entries.get((Integer) arStop[0]);
            titleShows(player, playing);
            start.AppRun.tap(player.findViewById(AR_VIEW));
            Intent view = start.AppRun.nextStarted(AugmentedRealityActivity.class); // past what the player started meanwhile
            android.app.Activity arView = Robolectric.buildActivity(AugmentedRealityActivity.class, view).setup().get();
            assertFalse(arView.isFinishing());
            assertEquals(player.getString(me.solledor.android.R.string.destination_marker_prefix) + playing.getTitle(), markerName(arView));
            assertTrue("AR badge", inSight(player.findViewById(AR_BADGE)) && player.findViewById(AR_BADGE).getBackground() != null);
            start.AppRun.tap(player.findViewById(AR));
            Intent ar = start.AppRun.nextStarted(type);
            String file = ar.getStringExtra(type == VRVideoPlayingActivity.class ? "link" : "mType");
            assertTrue(file, file.endsWith((String) arStop[2]) && new java.io.File(file).isFile());
            android.app.Activity screen = Robolectric.buildActivity(type, ar).setup().get();
            start.AppRun.tap(screen.findViewById(type == VRVideoPlayingActivity.class ? me.solledor.android.R.id.vr_close : me.solledor.android.R.id.ar_object_close));
            assertTrue(screen.isFinishing());
            assertFalse(player.isFinishing());
        }
        // near the end of the last stop (in the second section) the duration row marks the next section
        duration = durationRowNearTheEnd(chapters);
        assertTrue("next section's marker", marker(duration, NEXT_SECTION_MARKER));
        assertFalse(duration.findViewById(SECTION_MARKER).isShown());

        // the script shows the stop's text in place of the chapter list
        start.AppRun.tap(player.findViewById(SCRIPT));
        assertEquals(View.VISIBLE, player.findViewById(SCRIPT_PANEL).getVisibility());
        assertEquals(View.GONE, chapters.getVisibility());
        assertEquals(entries.get(5).getTitle(), text(player, SCRIPT_TITLE));

        // the speed menu: 1.5x is shown and kept
        start.AppRun.tap(player.findViewById(SPEED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ListView speeds = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(com.skydoves.powermenu.R.id.power_menu_listView);
        speeds.performItemClick(null, 2, 2);
        TourRun.runRequests();
        assertEquals("1.5x", text(player, SPEED_TEXT));
        assertEquals(1.5f, AppPrefs.getPlayerSpeed(), 0f);

        // ending the tour asks first; confirming closes the player
        start.AppRun.tap(player.findViewById(END_TOUR));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("the question and its two choices", List.of(player.getString(me.solledor.android.R.string.end_tour_confirm),
                player.getString(me.solledor.android.R.string.player_end_tour), player.getString(me.solledor.android.R.string.cancel)),
                start.AppRun.texts(confirm.getWindow().getDecorView()));
        start.AppRun.tap(confirm.findViewById(EXIT_CONFIRM));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(player.isFinishing());

        // back on the start-tour screen, the end-of-tour screen opens for the tour, and only once
        TourRun.startScreen.pause().stop().restart().resume();
        Intent end = start.AppRun.nextStarted(EndOfTourActivity.class);
        assertTrue("end-of-tour screen", end != null);
        EndOfTourActivity screen = Robolectric.buildActivity(EndOfTourActivity.class, end).setup().get();
        TourRun.runRequests();
        assertTrue(start.AppRun.texts(screen.getWindow().getDecorView()).contains(tour.getTitle()));
        TourRun.startScreen.pause().stop().restart().resume();
        assertNull(start.AppRun.nextStarted(EndOfTourActivity.class));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void previewNextInTheLastSecondsOfTheLastStopStaysOnIt() throws Exception {
        IndoorPlayerActivity player = open(TourRun.downloaded(TourRun.current("6")));
        List<SectionLabel> entries = SolleDorApp.getInstance().getAppState().getCurrentRoute().getIndoorLocations();
        start.AppRun.tap(dragTo(player.findViewById(CHAPTERS), entries.size() - 1));
        TourRun.runRequests();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(56, java.util.concurrent.TimeUnit.SECONDS);
        // nothing comes after the last stop: preview-next leaves the player on it
        start.AppRun.tap(player.findViewById(NEXT_PREVIEW));
        titleShows(player, entries.get(entries.size() - 1));
    }

    @Test
    public void aPauseArmsTheBatteryReminderAndPlayEndsIt() throws Exception {
        Tour tour = TourRun.current("6");
        IndoorPlayerActivity player = open(tour);
        start.AppRun.tap(player.findViewById(NEXT));
        TourRun.runRequests();
        start.AppRun.tap(player.findViewById(PLAY));
        TourRun.runRequests();
        assertEquals("paused", 2, playState(player));

        // the reminder the pause armed (three minutes later) posts the battery warning
        BatteryAlertService alert = TourRun.running(BatteryAlertService.class);
        java.lang.reflect.Field task = BatteryAlertService.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        ((java.util.TimerTask) task.get(alert)).run();
        android.app.NotificationManager notifications = (android.app.NotificationManager) player.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification warning = shadowOf(notifications).getNotification(0);
        assertEquals(player.getString(me.solledor.android.R.string.battery_warning_title), shadowOf(warning).getContentTitle().toString());

        // playing again clears the warning and ends the reminder service
        start.AppRun.tap(player.findViewById(PLAY));
        TourRun.runRequests();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(alert).isStoppedBySelf());
    }
}
