/*
 * Runs sign-in and profile requests against a BackendServer that is started once for the whole
 * class. Before each test a fresh AppBaseActivity is set up, and it is torn down after the test.
 * The requests helper from AppRun sends a request code and bundle and hands back the reply the
 * handler bound. The token test sets saved tokens in AppPrefs and expires them on the server, then
 * counts the refresh events the server logged.
 */
package app.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.UserProfile;

/**
 * LoginMessageHandler's requests go through AppService, ApiClient and the backend replacement, and
 * the replies come back on the bus to the same handler, which binds them into its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginMessageHandlerBackendTest {
    private static BackendServer server;
    private ActivityController<AppBaseActivity> host;
    private start.AppRun.Requests screen;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    @Before
    public void openScreen() {
        // setup() takes the activity through create, start and resume, so the handler has a live
        // screen to bind into.
        host = Robolectric.buildActivity(AppBaseActivity.class).setup();
        screen = start.AppRun.requests(host.get());
    }

    @After
    public void closeScreen() {
        // Each test gets its own activity, so this one is torn down before the next test builds
        // another.
        host.pause().stop().destroy();
    }

    private Object login(String password) {
        Bundle b = new Bundle();
        b.putString("email", BackendServer.DEMO_EMAIL);
        b.putString("password", password);
        return request(109, b);
    }

    /** Sends one request as the sign-in screen does and returns the one reply the handler binds back. */
    private Object request(int code, Bundle b) {
        Object reply = screen.request(code, b);
        // Exactly one binding per request. A reply delivered twice, or not at all, fails here.
        assertEquals(1, screen.bound.size());
        return reply;
    }

    @Test
    public void signInComesBackAsLoginResultOrError() throws Exception {
        ErrorResponse error = (ErrorResponse) login("not-the-password");
        // A wrong password comes back as an ErrorResponse with code 422 and a non-empty message,
        // not as a LoginResult2.
        assertEquals(422, error.getCode());
        assertTrue(error.getErrorMessage().length() > 0);

        LoginResult2 result = (LoginResult2) login(BackendServer.DEMO_PASSWORD);
        assertEquals(BackendServer.DEMO_EMAIL, result.getEmail());
        assertTrue(result.getAccessToken().length() > 0);
    }

    @Test
    public void expiredTokenIsRefreshedOnceThenTheRequestSucceeds() throws Exception {
        LoginResult2 login = (LoginResult2) login(BackendServer.DEMO_PASSWORD);
        // The tokens are stored where requests read them, so the profile request below uses the
        // access token the server is about to reject.
        AppPrefs.setToken(login.getAccessToken());
        AppPrefs.setRefreshToken(login.getRefreshToken());
        server.expireAccessTokens();
        // The refresh count is taken as a baseline after the logins, so the check below counts
        // only refreshes caused by the profile request.
        int refreshes = server.events("token_refresh").size();

        Bundle b = new Bundle();
        b.putString("id", login.getUserId());
        UserProfile profile = (UserProfile) request(121, b);

        assertNotNull(profile);
        // Exactly one refresh: the expired token is renewed once and the profile request then
        // succeeds, with no retry loop.
        assertEquals(refreshes + 1, server.events("token_refresh").size());
        // The refreshed access token has replaced the old one in the preferences.
        assertNotEquals(login.getAccessToken(), AppPrefs.getToken());
    }
}
