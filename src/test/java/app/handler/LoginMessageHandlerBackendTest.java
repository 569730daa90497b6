package app.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.broadcast.ApiClient;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.UserProfile;
import me.solledor.android.service.AppService;

/**
 * LoginMessageHandler's requests go through AppService, ApiClient and the backend replacement, and
 * the replies come back on the bus to the same handler, which binds them into its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginMessageHandlerBackendTest {
    private static BackendServer server;
    private ActivityController<AppBaseActivity> host;
    private Screen screen;

    /** The smallest screen a handler can serve: it keeps what the handler binds. */
    public static class Screen extends BaseFragment {
        final List<Object> bound = new CopyOnWriteArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            presenter = new LoginMessageHandler(this, getSession());
        }

        @Override
        public void loadData() {
        }

        @Override
        public void bindData(Object object) {
            bound.add(object);
        }

        /** Sends one request as the sign-in screen does and returns what the handler binds back. */
        Object request(int code, Bundle data) throws InterruptedException {
            bound.clear();
            presenter.deliver(code, data);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(intent);
            Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
            for (int i = 0; i < 100 && bound.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(1, bound.size());
            return bound.get(0);
        }
    }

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
        host = Robolectric.buildActivity(AppBaseActivity.class).setup();
        screen = new Screen();
        host.get().getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
    }

    @After
    public void closeScreen() {
        host.pause().stop().destroy();
    }

    private Object login(String password) throws InterruptedException {
        Bundle b = new Bundle();
        b.putString("email", BackendServer.DEMO_EMAIL);
        b.putString("password", password);
        return screen.request(109, b);
    }

    @Test
    public void signInComesBackAsLoginResultOrError() throws Exception {
        ErrorResponse error = (ErrorResponse) login("not-the-password");
        assertEquals(422, error.getCode());
        assertTrue(error.getErrorMessage().length() > 0);

        LoginResult2 result = (LoginResult2) login(BackendServer.DEMO_PASSWORD);
        assertEquals(BackendServer.DEMO_EMAIL, result.getEmail());
        assertTrue(result.getAccessToken().length() > 0);
    }

    @Test
    public void expiredTokenIsRefreshedOnceThenTheRequestSucceeds() throws Exception {
        LoginResult2 login = (LoginResult2) login(BackendServer.DEMO_PASSWORD);
        AppPrefs.setToken(login.getAccessToken());
        AppPrefs.setRefreshToken(login.getRefreshToken());
        server.expireAccessTokens();
        int refreshes = server.events("token_refresh").size();

        Bundle b = new Bundle();
        b.putString("id", login.getUserId());
        UserProfile profile = (UserProfile) screen.request(121, b);

        assertNotNull(profile);
        assertEquals(refreshes + 1, server.events("token_refresh").size());
        assertNotEquals(login.getAccessToken(), AppPrefs.getToken());
    }
}
