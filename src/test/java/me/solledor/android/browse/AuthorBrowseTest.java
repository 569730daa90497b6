/*
 * Opens an author through a "user" deep link on MainActivity and checks the screen's profile text
 * and tour list. It then follows and unfollows the author, checking the server's stored follows,
 * and closes the notification prompt. Last, it rebuilds the screen by recreating it while the
 * prompt is up. Requests are driven by Browse.pumpUntil, and the backend is stored in
 * Browse.server for the checks.
 */
package me.solledor.android.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import app.sheet.PromptBottomSheet;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.activity.AuthorDetailActivity;
import me.solledor.android.activity.MainActivity;

/** An author (opened by a user link): the author screen from the server, the author's tours, follow then unfollow stored on the server. */
@RunWith(RobolectricTestRunner.class)
public class AuthorBrowseTest {

    @BeforeClass
    public static void start() {
        // Stored in Browse.server, so the test reads follows from the same backend instance the
        // app talks to.
        Browse.server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stop() {
        start.AppRun.stopBackend(Browse.server);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void authorWithTheirToursFollowedThenUnfollowed() {
        MainActivity main = Browse.signInAndOpenMain();
        // The signed-in main screen is finished, so the deep link is handled by a fresh
        // MainActivity.
        main.finish();
        // The deep-link type "user" and id "1" lead MainActivity to start AuthorDetailActivity, as
        // asserted below.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("KEY_DEEPLINK_TYPE", "user").putExtra("KEY_DEEPLINK_ID", "1")).setup();
        Intent toAuthor = next();
        assertEquals(AuthorDetailActivity.class.getName(), toAuthor.getComponent().getClassName());

        ActivityController<AuthorDetailActivity> authorScreen = Robolectric.buildActivity(AuthorDetailActivity.class, toAuthor).setup();
        Activity author = authorScreen.get();
        View screen = author.getWindow().getDecorView();
        // pumpUntil tries up to 1500 rounds about 20 ms apart, roughly 30 s, before failing.
        Browse.pumpUntil("author", () -> Browse.texts(screen).contains("Anna Berg"));
        String about = Browse.texts(screen);
        assertTrue(about, about.contains("3 published tours") && about.contains("Netherlands • Germany") && about.contains("Local guide and storyteller."));
        ((ViewPager2) author.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // Idles the looper so the second page is created and bound before its text is read.
        ShadowLooper.idleMainLooper();
        String tours = Browse.texts(screen);
        // Two of the tours must show and the third must not, so the list holds only this author's
        // tours.
        assertTrue(tours, tours.contains("Berlin from the River") && tours.contains("Canals of Amsterdam") && !tours.contains("Utrecht by Bike"));

        start.AppRun.tap(author.findViewById(R.id.followButton));
        Browse.pumpUntil("author followed", () -> Browse.server.followedAuthors(BackendServer.DEMO_EMAIL).contains(1));
        assertTrue(Browse.texts(screen).contains("Following"));
        Dialog prompt = ShadowDialog.getLatestDialog(); // after a follow: may the app notify? Not now.
        // The first button dismisses the notification prompt; no permission may be requested after
        // it.
        start.AppRun.tap(prompt.findViewById(R.id.first_button));
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(author).getLastRequestedPermission());
        start.AppRun.tap(author.findViewById(R.id.followButton));
        Browse.pumpUntil("author unfollowed", () -> Browse.server.followedAuthors(BackendServer.DEMO_EMAIL).isEmpty());
        // Waits 600 ms for requests still in flight, because the button label may update after the
        // server change.
        Browse.settle();
        // texts puts "|" after each TextView, so "Following|" does not contain "Follow|" and only
        // the reset label matches.
        assertTrue(Browse.texts(screen).contains("Follow|"));
        assertEquals(Collections.emptySet(), Browse.server.followedAuthors(BackendServer.DEMO_EMAIL));

        // followed again, its prompt up, when a rotation rebuilds the screen: the prompt closes and the bio is shown again
        start.AppRun.tap(author.findViewById(R.id.followButton));
        Browse.pumpUntil("author followed", () -> Browse.server.followedAuthors(BackendServer.DEMO_EMAIL).contains(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // recreate rebuilds the activity through the same controller, as a rotation does, while
        // the prompt is showing.
        authorScreen.recreate();
        Browse.settle();
        AuthorDetailActivity rebuilt = authorScreen.get();
        // No PromptBottomSheet fragment may be restored into the rebuilt screen.
        assertTrue(rebuilt.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PromptBottomSheet));
        ((ViewPager2) rebuilt.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        Browse.pumpUntil("the bio", () -> Browse.texts(rebuilt.getWindow().getDecorView()).contains("Local guide and storyteller."));

        start.AppRun.tap(rebuilt.findViewById(R.id.author_close_button));
        // The close button finishes the rebuilt screen.
        assertTrue(rebuilt.isFinishing());
    }
}
