/*
 * Drives one signed-in session through a city's tour list, the library tab and a tour's detail
 * screen against the test backend. Tapping a row's wishlist heart must add tour 3 to the demo
 * account's bookmarks, and both bookmarked tours must then show in the library. The backend is
 * started once for the class and stopped after it, and the Browse helpers reach it through their
 * shared server field. From the detail screen, the share helper picks each of four chooser entries
 * in turn, and the test checks the activity or intent each one starts.
 */
package me.solledor.android.browse;

import static start.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;

import app.filter.LibraryFragment;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;

/** The wishlist heart on a city's tour list keeps the tour on the server and in the library; a tour is shared by Facebook, Twitter, email and link. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesBrowseTest {

    /**
     * Runs once for the class, so the backend and the bookmarks stored on it persist for the whole
     * class rather than being reset per method.
     */
    @BeforeClass
    public static void start() {
        Browse.server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stop() {
        start.AppRun.stopBackend(Browse.server);
    }

    /**
     * Opens the share chooser, checks the entry at the given position and confirms it. Idling the
     * main looper lets the click's posted work run before the application shadow's next started
     * intent is read. Positions 0 to 3 are used below for Facebook, Twitter, email and link.
     */
    private static Intent share(Activity detail, int item) {
        start.AppRun.tap(detail.findViewById(R.id.share_btn));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().setItemChecked(item, true);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void heartOnACityListKeepsTheTourInTheWishlistAndATourIsShared() {
        MainActivity main = Browse.signInAndOpenMain();
        View list = Browse.openCity(main, "Utrecht").getView();
        Browse.pumpUntil("Utrecht's tours", () -> Browse.texts(list).contains("Utrecht by Bike"));

        RecyclerView rows = list.findViewById(R.id.recycler_view);
        View row = rows.getChildAt(0);
        // Starts at child 0 and steps through the RecyclerView's laid-out children until a row's
        // texts contain the title; the loop has no upper bound, so the tour must be among the
        // bound rows.
        for (int i = 0; !Browse.texts(row).contains("Utrecht by Bike"); i++) {
            row = rows.getChildAt(i + 1);
        }
        tap(row.findViewById(R.id.imageView_wishList));
        // After the wait sees tour 3, the exact-set check shows that the tapped tour joins tour 5
        // rather than replacing it: the result is the set {3, 5}.
        Browse.pumpUntil("bookmark stored", () -> Browse.server.bookmarks(BackendServer.DEMO_EMAIL).contains(3));
        assertEquals(new HashSet<>(Arrays.asList(3, 5)), Browse.server.bookmarks(BackendServer.DEMO_EMAIL));

        tap(main.findViewById(R.id.tab_audiotours));
        ShadowLooper.idleMainLooper();
        View library = Browse.shown(main, LibraryFragment.class).getView();
        Browse.pumpUntil("the library holds the wishlisted tours", () -> Browse.texts(library).contains("Utrecht by Bike"));
        assertTrue(Browse.texts(library).contains("Berlin from the River"));

        // Returns to the city's list so its row can be clicked. The click only records an intent,
        // so the test builds RouteDetailActivity from that intent itself.
        main.getSupportFragmentManager().popBackStackImmediate();
        Browse.click(list.findViewById(R.id.recycler_view), "Utrecht by Bike");
        Intent toDetail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(RouteDetailActivity.class, toDetail).setup().get();
        Browse.pumpUntil("tour detail", () -> Browse.texts(detail.getWindow().getDecorView()).contains("Utrecht by Bike"));

        // Facebook: the SDK's own activity shows its web share dialog (no app here); INTERNET is granted on install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        Intent facebook = share(detail, 0);
        assertEquals(com.facebook.FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        Robolectric.buildActivity(com.facebook.FacebookActivity.class, facebook).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.facebook.internal.WebDialog);
        Intent twitter = share(detail, 1);
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertTrue(twitter.getDataString(), twitter.getDataString().startsWith("https://twitter.com/intent/tweet?text=Utrecht%20by%20Bike"));
        // The email entry starts a chooser whose EXTRA_INTENT wraps the SENDTO intent. Its body
        // text is kept as the link to compare with the clipboard.
        Intent email = share(detail, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Utrecht by Bike", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = email.getStringExtra(Intent.EXTRA_TEXT);
        // The link entry is checked through its effect alone: the clipboard's first item must
        // equal the email body, and that text must contain the tour id 3.
        share(detail, 3);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(link, link.contains("3"));
    }
}
