/*
 * Walks the library tab in one test: the free route is downloaded first, then MainActivity's tab
 * is opened and the four social icons must each open a web page on their own host and have
 * distinct colours. The filter chips are then tapped in turn (wishlist, offline, create), with a
 * heart tapped, a row's menu used and the filter cleared through its first cell. The test ends by
 * deleting the download through RouteDeleteActivity. titles reads the adapter's data rather than
 * its views, chip finds a chip by its label text, and chipsFitTheirWords measures the chip labels
 * against their text and each other.
 */
package me.solledor.android.tour;

import static start.AppRun.tap;
import static start.AppRun.app;
import static me.solledor.android.tour.TourJobs.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.filter.RouteAdapter;
import app.util.FileUtils2;
import app.util.TourRepository;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDeleteActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.model.Tour;

/** The library tab: its social links, filter chips (and the cell that clears them), a row's heart and menu, tours created by me, and deleting a downloaded tour. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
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
     * Reads RouteAdapter's route list, so rows that are not bound still count; null tours and
     * tours without a title are skipped.
     */
    private static List<String> titles(RecyclerView rows) {
        List<String> out = new ArrayList<>();
        for (Tour tour : ((RouteAdapter) rows.getAdapter()).getRoutes()) {
            if (tour != null && tour.getTitle() != null) {
                out.add(tour.getTitle());
            }
        }
        return out;
    }

    private static void chip(RecyclerView chips, int label) {
        String name = app().getString(label);
        // Each adapter position is scrolled into view and the attached children are searched by
        // label text, so a chip off screen is found once it is bound; an AssertionError follows if
        // no chip matches.
        for (int p = 0; p < chips.getAdapter().getItemCount(); p++) {
            chips.scrollToPosition(p);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < chips.getChildCount(); i++) {
                TextView text = chips.getChildAt(i).findViewById(R.id.label);
                if (text != null && name.contentEquals(text.getText())) {
                    tap(chips.getChildAt(i));
                    return;
                }
            }
        }
        throw new AssertionError("no chip " + name);
    }

    /** All four chips are in sight, each as wide as its own word, the words 16dp apart. */
    private static void chipsFitTheirWords(RecyclerView chips) {
        ShadowLooper.idleMainLooper();
        assertEquals(4, chips.getChildCount());
        // 16dp converted to pixels; at density 2 the expected gap is 32 px.
        float gap = 16 * app().getResources().getDisplayMetrics().density;
        int[] at = new int[2];
        int end = -1;
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView word = chips.getChildAt(i).findViewById(R.id.label);
            // A label's width may differ from its measured text width by at most 1 px.
            assertEquals(word.getText().toString(), word.getPaint().measureText(word.getText().toString()), word.getWidth(), 1);
            word.getLocationInWindow(at);
            if (end >= 0) {
                // The gap is measured from the previous label's right edge to this label's left
                // edge in window coordinates.
                assertEquals("room between words", gap, at[0] - end, 1);
            }
            end = at[0] + word.getWidth();
        }
        // Checking the fourth chip's right edge against the list's width is what makes all four
        // visible at once.
        assertTrue("all chips in sight", chips.getChildAt(3).getRight() <= chips.getWidth());
    }

    @Test
    public void chipsHeartMenuAndDeletingADownloadedTour() throws Exception {
        TourJobs.initWorkManager();
        TourJobs.signIn(BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
        String free = String.valueOf(BackendServer.FREE_ROUTE);
        // A fully downloaded free route is what the Offline chip lists and what the delete screen
        // later removes.
        Robolectric.buildActivity(DownloadManagerActivity.class, CheckoutTest.tapAction(BackendServer.FREE_ROUTE)).setup();
        pumpUntil(() -> TourRepository.isRouteFull(free));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        tap(main.findViewById(R.id.tab_audiotours));
        pumpUntil(() -> main.findViewById(R.id.route_list) != null);
        RecyclerView chips = main.findViewById(R.id.filter_list);
        RecyclerView rows = main.findViewById(R.id.route_list);
        pumpUntil(() -> titles(rows).containsAll(Arrays.asList("Canals of Amsterdam", "Berlin from the River")));
        // Drains the started-activity queue so each getNextStartedActivity call below returns the
        // intent from one icon tap.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the screens started before the library are not its own
        }
        int[] icons = {R.id.fb_header_icon, R.id.youtube_header_icon, R.id.tiktok_header_icon, R.id.instagram_header_icon};
        String[] hosts = {"www.facebook.com", "www.youtube.com", "www.tiktok.com", "www.instagram.com"};
        java.util.Set<Integer> looks = new HashSet<>(); // each network's icon has its own colour
        for (int i = 0; i < icons.length; i++) {
            // Each icon's drawable is read as a GradientDrawable; the set must end with one colour
            // per icon, so no two icons share one.
            looks.add(((android.graphics.drawable.GradientDrawable) ((android.widget.ImageView) main.findViewById(icons[i])).getDrawable()).getColor().getDefaultColor());
            tap(main.findViewById(icons[i]));
            // Each tap must start an ACTION_VIEW intent whose URI host is the one paired with that
            // icon at the same index.
            Intent page = shadowOf(app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(hosts[i], page.getData().getHost());
        }

        assertEquals(icons.length, looks.size());
        // The first chip narrower than half the list shows the chips lie in a row rather than one
        // per line.
        assertTrue("chips side by side", chips.getChildCount() > 1 && chips.getChildAt(0).getWidth() < chips.getWidth() / 2);
        chipsFitTheirWords(chips);
        chip(chips, R.string.wishlist);
        pumpUntil(() -> titles(rows).equals(Arrays.asList("Berlin from the River")));
        rows.getChildAt(0).findViewById(R.id.wishlistIcon).performClick();
        // Waits until the server no longer has BOOKING_ROUTE bookmarked for the user and the
        // wishlist filter shows no titles.
        pumpUntil(() -> !server.bookmarks(BackendServer.DEMO_EMAIL).contains(BackendServer.BOOKING_ROUTE) && titles(rows).isEmpty());

        chip(chips, R.string.offline);
        pumpUntil(() -> titles(rows).equals(Arrays.asList("Canals of Amsterdam")));
        tap(rows.getChildAt(0).findViewById(R.id.menuButton));
        // The row menu is the latest popup window; its content is a ListView whose items are read
        // as strings.
        PopupWindow menu = shadowOf(app()).getLatestPopupWindow();
        ListView menuList = (ListView) menu.getContentView();
        ListAdapter items = menuList.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            shown.add(String.valueOf(items.getItem(i)));
        }
        assertTrue(shown.toString(), shown.contains(app().getString(R.string.menu_delete)));
        // The details entry is tapped by its index in the item strings, and the wait that follows
        // requires RouteDetailActivity to be started.
        tap(menuList.getChildAt(shown.indexOf(app().getString(R.string.menu_view_details))));
        pumpUntil(() -> start.AppRun.nextStarted(RouteDetailActivity.class) != null);

        chip(chips, R.string.create);
        // Compared as sets, so the order in which the three titles are listed does not matter.
        pumpUntil(() -> new HashSet<>(titles(rows)).equals(new HashSet<>(Arrays.asList(
                "Canals of Amsterdam", "Grachten von Amsterdam", "Berlin from the River"))));
        chips.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        // With a filter chosen, position 0 holds the clear cell, checked by its label text before
        // it is tapped.
        TextView clear = chips.getChildAt(0).findViewById(R.id.label);
        assertEquals(app().getString(R.string.clear_text), clear.getText().toString());
        tap(chips.getChildAt(0));
        // Clearing must bring the chip list back to four cells and the route list to the one title
        // given here.
        pumpUntil(() -> chips.getAdapter().getItemCount() == 4 && titles(rows).equals(Arrays.asList("Canals of Amsterdam")));
        chipsFitTheirWords(chips); // a rebound chip takes its new word's width

        Activity delete = Robolectric.buildActivity(RouteDeleteActivity.class).setup().get();
        ListView list = delete.findViewById(R.id.list_view);
        // RouteDeleteActivity is built without an intent; checking row 0 selects the first route
        // it lists.
        list.setItemChecked(0, true);
        TourJobs.click(delete, R.id.button_routes_delete);
        pumpUntil(delete::isFinishing);
        assertFalse(TourRepository.isRouteFull(free));
        File dir = new File(FileUtils2.getDownloadDir(app(), free));
        // Passes whether the directory was removed or left empty.
        assertEquals(0, dir.exists() ? dir.listFiles().length : 0);
    }
}
