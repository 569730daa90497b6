/*
 * Checks where SplashScreen sends the app: onboarding on a first run, the sign-in slide once
 * signed out, and MainActivity once signed in. Other tests cover a startup that is paused and
 * resumed, a server minimum version above the app's, and a start without a connection. The first
 * test depends on state carried between successive startFromSplash calls within the same test
 * method. The backend replacement is shared by the class, so the test that raises its minimum
 * version puts it back in a finally block.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.activity.SplashScreen;
import me.solledor.android.model.Language2;

/** Where the app's startup (SplashScreen) lands, run against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopBackend(server);
    }

    @Test
    public void firstRunOpensOnboardingThenSignedOutOpensSignInThenSignedInOpensMain() {
        Activity first = AppRun.startFromSplash();
        assertTrue(first instanceof SignUpActivity);
        // Page 0 is the first onboarding slide; the -1 default makes a missing extra fail.
        assertEquals(0, first.getIntent().getIntExtra("pageNumber", -1));
        assertFalse("the languages came from the server", SolleDorApp.getInstance().getAppState().getLanguageList().isEmpty());

        // The second start in the same test must land on page 5, the sign-in slide, not on page 0
        // again.
        Activity signedOut = AppRun.startFromSplash();
        assertTrue(signedOut instanceof SignUpActivity);
        assertEquals(5, signedOut.getIntent().getIntExtra("pageNumber", -1));

        AppRun.signIn(signedOut, BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
        assertTrue(AppRun.follow() instanceof MainActivity);
        // After signing in, the third start must go straight to MainActivity with no dialog
        // showing.
        Activity signedIn = AppRun.startFromSplash();
        assertTrue(signedIn instanceof MainActivity);
        assertNull("a current app shows no update dialog", AppRun.dialog());
    }

    @Test
    public void switchingAwayAndBackDuringStartupStillTakesTheServersLanguages() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppRun.app(), SplashScreen.class);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        // The activity goes through the stop-and-return steps before the looper has run, so no
        // server reply can have arrived yet.
        splash.pause().stop().start().resume(); // switched away and back before any reply came
        // peekNextStartedActivity leaves the intent queued, so AppRun.follow can still take it
        // below.
        assertTrue(AppRun.pump(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null));
        // checked before the next screen opens, since the sign-up screen loads the languages itself
        assertFalse("the languages came from the server", SolleDorApp.getInstance().getAppState().getLanguageList().isEmpty());
        assertTrue(AppRun.follow() instanceof SignUpActivity);
    }

    @Test
    public void appBelowTheServersMinimumVersionShowsTheUpdateDialog() {
        // Raised far above the app's version; reset in finally so later tests in the class see the
        // normal minimum.
        server.setMinAppVersion("999.0");
        try {
            // Signs in first so that the following startup reaches MainActivity, where the update
            // dialog is expected.
            AppRun.signIn(AppRun.startFromSplash(), BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
            AppRun.follow();
            Activity main = AppRun.startFromSplash();
            assertTrue(main instanceof MainActivity);
            assertEquals(main.getString(R.string.dialog_update_app), AppRun.dialogMessage());
        } finally {
            server.setMinAppVersion("0.1.0");
        }
    }

    @Test
    public void withoutNetworkTheLanguagesComeFromTheLocalCache() {
        // Empties the list read from the app state so that a non-empty list after the offline
        // start cannot be one left over from this start.
        AppRun.startFromSplash(); // online: the server's languages are saved locally
        List<Language2> session = SolleDorApp.getInstance().getAppState().getLanguageList();
        List<String> served = names(session);
        session.clear();

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active network that is only connecting, not connected, stands for a device without
        // network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        Activity signIn = AppRun.startFromSplash();
        assertTrue(signIn instanceof SignUpActivity);
        // The same language names in the same order as the server gave them.
        assertEquals(served, names(SolleDorApp.getInstance().getAppState().getLanguageList()));
    }

    /**
     * Language names in list order, so the comparison checks both content and order.
     */
    private static List<String> names(List<Language2> languages) {
        List<String> out = new ArrayList<>();
        for (Language2 l : languages) {
            out.add(l.getName());
        }
        return out;
    }
}
