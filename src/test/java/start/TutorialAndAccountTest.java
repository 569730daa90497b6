/*
 * Runs the app under Robolectric against one BackendServer, started before the class's tests and
 * stopped after them. It walks the tutorial's four pages and its three ways out, then signs out of
 * an account and deletes another from the settings tab. Screens are reached through AppRun and
 * TourRun, and each activity a step starts is taken with AppRun.follow() and checked by type. The
 * tutorial opens by itself only on the first playback, so tutorial() opens it again for the skip
 * and back checks. accountTab() prepares both account tests and backAtSignIn() checks the end
 * state they share.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.navigation.ActivityNavigator;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.PlayerActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.activity.StartTourActivity;
import me.solledor.android.activity.TourRun;
import me.solledor.android.activity.TutorialActivity;

/** The tutorial (opened by the first playback) next, skip and close, and sign out / delete account from the account tab. */
@RunWith(RobolectricTestRunner.class)
public class TutorialAndAccountTest {
    /**
     * One instance serves every test in the class, so server-side changes such as a deleted
     * account are still there for the tests that run after.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopBackend(server);
    }

    /**
     * Opens the tutorial on demand from any activity, without the first-playback trigger, and
     * fails the test unless the activity followed next is the tutorial.
     */
    private static Activity tutorial(Activity from) {
        ActivityNavigator.openTutorial(from);
        Activity t = AppRun.follow();
        assertTrue(t instanceof TutorialActivity);
        return t;
    }

    @Test
    public void tutorialNextSkipAndClose() throws Exception {
        Activity main = AppRun.startFromSplash();
        // the first playback of a tour, from the start-tour screen's Start tab, opens the tutorial over the player
        TourRun.current("1");
        StartTourActivity start = (StartTourActivity) AppRun.open(new Intent(AppRun.app(), StartTourActivity.class));
        TourRun.pressStart(start);
        Activity t = AppRun.follow();
        assertTrue(t instanceof TutorialActivity);
        ViewPager2 pages = t.findViewById(R.id.tutorial);
        String[] lines = t.getResources().getStringArray(R.array.tutorial_lines);
        for (int page = 0; page <= 3; page++) { // each page says what one of the player's controls does, with its number
            assertEquals(page, pages.getCurrentItem());
            // The page view is looked up by position through ViewPager2's inner RecyclerView,
            // which is the pager's first child.
            View shown = ((androidx.recyclerview.widget.RecyclerView) pages.getChildAt(0)).getLayoutManager().findViewByPosition(page);
            // Each page shows exactly two texts in this order: its line and its position. For
            // example, page 2 shows lines[2] and "3 / 4".
            assertEquals(java.util.List.of(lines[page], (page + 1) + " / 4"), AppRun.texts(shown));
            // Next is pressed only on pages 0 to 2, so the loop ends on the last page with next
            // not yet pressed there.
            if (page < 3) AppRun.tap(t.findViewById(R.id.btn_2s2));
        }
        // On the last page the next button's label is txt_2e.
        assertEquals(t.getString(R.string.txt_2e), ((TextView) t.findViewById(R.id.btn_2s2)).getText().toString());
        AppRun.tap(t.findViewById(R.id.btn_2s2));
        assertTrue("next on the last page closes", t.isFinishing());
        // only once: the next playback opens the player alone
        TourRun.pressStart(start);
        // The player is taken from the application shadow's queue of started intents, since this
        // second press opens no tutorial to follow.
        assertEquals(PlayerActivity.class.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());

        // Skip is pressed here on the first page.
        Activity skipped = tutorial(main);
        AppRun.click(skipped, R.id.skip);
        assertTrue(skipped.isFinishing());

        Activity closed = tutorial(main);
        // The back key also closes it.
        closed.onBackPressed();
        assertTrue(closed.isFinishing());
    }

    /**
     * Signs in from a fresh launch with the given account, switches to the settings tab and
     * settles before the caller taps its rows.
     */
    private static MainActivity accountTab(String email, String password) {
        AppRun.signIn(AppRun.startFromSplash(), email, password);
        MainActivity main = (MainActivity) AppRun.follow();
        AppRun.tap(main.findViewById(R.id.tab_settings));
        AppRun.settle();
        return main;
    }

    private static void backAtSignIn() {
        Activity restarted = AppRun.follow(); // the app starts again from its launcher screen
        // The relaunched activity may be the sign-up screen itself or may lead to it, so one more
        // follow is taken only in the second case.
        Activity next = restarted instanceof SignUpActivity ? restarted : AppRun.follow();
        assertTrue(next instanceof SignUpActivity);
        // The default of -1 makes a missing extra fail instead of matching 5.
        assertEquals(5, next.getIntent().getIntExtra("pageNumber", -1));
        assertFalse(SolleDorApp.getInstance().getAppState().isLoggedIn());
        assertEquals("", AppPrefs.getToken());
    }

    @Test
    public void signOutGoesBackToSignIn() {
        MainActivity main = accountTab(BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
        // The sign-out row has the id locationFrame, and its confirmation is the latest dialog
        // shown.
        AppRun.click(main, R.id.locationFrame);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.yesButton).performClick();
        backAtSignIn();
    }

    @Test
    public void deleteAccountGoesBackToSignIn() {
        // The delete test uses the friend account, so the demo account that sign-out uses stays on
        // the shared server whatever order the tests run in.
        MainActivity main = accountTab(BackendServer.FRIEND_EMAIL, BackendServer.FRIEND_PASSWORD);
        AppRun.tap(main.findViewById(R.id.deleteAccountFrame));
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirmation field's hint must be the delete_account_type_hint string.
        assertEquals("says what to type", main.getString(R.string.delete_account_type_hint), ((EditText) ask.findViewById(R.id.confirmInput)).getHint().toString());
        ((EditText) ask.findViewById(R.id.confirmInput)).setText("DELETE");
        AppRun.tap(ask.findViewById(R.id.deleteButton));
        backAtSignIn();
        // The account must also be gone on the server, not only signed out in the app.
        assertFalse(server.userExists(BackendServer.FRIEND_EMAIL));
    }
}
