/*
 * Checks what TourListAdapter shows and reports for real tours. The tours come from the route list
 * reply of a BackendServer, which is started and stopped just for that read. The adapter is then
 * bound in a themed RecyclerView inside a NestedScrollView on a Robolectric activity. Each row is
 * checked for its title, price, duration and tap routing. A second adapter with follow on is used
 * to check that wish-listing by id still reaches a tour placed after the follow row.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.model.Destination;
import me.solledor.android.model.StatsResponse;
import me.solledor.android.model.Tour;
import start.AppRun;

@RunWith(RobolectricTestRunner.class)
public class TourListAdapterTest {

    @Test
    public void bindsTheToursOfARouteListReplyIntoRowsWithPriceLabelsRoundedDurationsAndControlsThatTakeATap() throws Exception {
        BackendServer server = BackendServer.start(0);
        List<Tour> tours;
        // The server is stopped in the finally block, so it shuts down even when the read or the
        // parse throws.
        try (InputStream in = new URL(server.baseUrl() + "api/v2/routes?page=1&per_page=20").openStream()) {
            // The "\A" delimiter makes the Scanner return the whole body as one token; an empty
            // body would make next() throw.
            String json = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            tours = new ArrayList<>(new Gson().fromJson(json, StatsResponse.class).getRoutes());
        } finally {
            server.stop();
        }
        // At least three tours, so the loop below checks several rows and the last tour differs
        // from the first.
        assertTrue(tours.size() >= 3);

        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        List<String> opened = new ArrayList<>();
        // The listener records each tap as the tapped view's resource entry name plus the row
        // position, such as "container@0", so the taps can be compared as plain strings.
        list.setAdapter(new TourListAdapter(context, tours,
                (view, position) -> opened.add(view.getResources().getResourceEntryName(view.getId()) + "@" + position), -1, false));
        // On screen as in the tour list: the rows in a scroll view.
        NestedScrollView screen = new NestedScrollView(context);
        screen.addView(list);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(screen);
        // Idling the main looper lets the layout pass run, so the rows exist and are bound before
        // they are counted.
        ShadowLooper.idleMainLooper();

        // Each tour must have its own child view at once, which holds because the scroll view lets
        // the list lay out at full height.
        assertEquals(tours.size(), list.getChildCount());
        for (int i = 0; i < tours.size(); i++) {
            Tour tour = tours.get(i);
            View row = list.getChildAt(i);
            assertEquals(tour.getTitle(), text(row, R.id.titleTextView));
            String price = text(row, R.id.textView_price);
            if (tour.isFree()) {
                assertEquals("Free", price);
            } else {
                // For example, a price of 4.5 must show as "$4.50".
                assertEquals(String.format("$%.2f", tour.getPriceTier().getPrice()), price);
            }
            // Seconds are turned into minutes rounded to the nearest 5. For example, 1740 s is 29
            // min, 29 / 5 = 5.8 rounds to 6, and the label shows 30.
            int minutes = (int) (Math.round(tour.getDuration() / 60.0 / 5) * 5);
            assertEquals(minutes + "\nmin", text(row, R.id.textView_duration));

            // Plain and featured rows alike: "View details", the transport icon and the heart
            // (a featured row keeps its heart's taps to itself) reach the list's listener.
            opened.clear();
            AppRun.tap(row.findViewById(R.id.container));
            AppRun.tap(row.findViewById(R.id.transportIconImgView));
            AppRun.tap(row.findViewById(R.id.imageView_wishList));
            // The order matches the order of the taps above, because the list equality below
            // compares order too.
            List<String> expected = new ArrayList<>(Arrays.asList("container@" + i, "transportIconImgView@" + i));
            if (!tour.isFeaturedTour()) {
                expected.add("imageView_wishList@" + i);
            }
            assertEquals(expected, opened);
        }

        // With follow on, a city's follow row (a tour without an id) sits at index 1; a tour past it is still wish-listed.
        TourListAdapter followed = new TourListAdapter(context, new ArrayList<>(), (view, position) -> { }, -1, true);
        // Only the list is copied, not the tours in it, so this adapter holds the same Tour
        // objects as the test's list.
        followed.setToursAndFollowing(new ArrayList<>(tours), Collections.singletonList(new Destination("1", "Amsterdam", null)));
        Tour last = tours.get(tours.size() - 1);
        followed.setTourWishListed(last.getId(), true);
        // The flag is read on the test's own Tour object, which is the object the adapter changed.
        assertTrue(last.isWishListed());
    }

    /**
     * Reads a row's text by view id. It throws if the id is missing from the row or names a view
     * that is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
