package me.solledor.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.broadcast.ApiClient;
import app.handler.Message2;
import app.util.AppPrefs;
import backend.BackendServer;
import events.EventBusHolder;
import me.solledor.android.model.ErrorResponse;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.UserProfile;

/** Requests sent through AppService reach the backend replacement and come back on the bus. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceBackendTest {
    private static final String ACTION = "me.solledor.android.service.task.action.";
    private static final int OWNER = 4242;
    private static BackendServer server;
    private final List<Message2> replies = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        server.stop();
    }

    @Before
    public void register() {
        EventBusHolder.eventBus.register(this);
    }

    @After
    public void unregister() {
        EventBusHolder.eventBus.unregister(this);
    }

    @Subscribe
    public void onReply(Message2 message) {
        replies.add(message);
    }

    private Message2 request(String action, int code, Bundle extras) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppService.class)
                .setAction(ACTION + "REQUEST_TO_SERVER_" + action)
                .putExtra(ACTION + "REQUEST_OWNER", OWNER)
                .putExtra(ACTION + "REQUEST_MESSAGE", code)
                .putExtras(extras);
        replies.clear();
        Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, replies.size());
        Message2 reply = replies.get(0);
        assertEquals(OWNER, reply.requestOwner);
        assertEquals(code, reply.requestMessage);
        return reply;
    }

    private Message2 login(String password) throws InterruptedException {
        Bundle b = new Bundle();
        b.putString("email", BackendServer.DEMO_EMAIL);
        b.putString("password", password);
        return request("LOGIN", 109, b);
    }

    @Test
    public void signInAnswersWithLoginResultOrError() throws Exception {
        Message2 wrong = login("not-the-password");
        assertEquals(301, wrong.code);
        ErrorResponse error = (ErrorResponse) wrong.data;
        assertEquals(422, error.getCode());
        assertTrue(error.getErrorMessage().length() > 0);

        Message2 ok = login(BackendServer.DEMO_PASSWORD);
        assertEquals(201, ok.code);
        LoginResult2 result = (LoginResult2) ok.data;
        assertEquals(BackendServer.DEMO_EMAIL, result.getEmail());
        assertTrue(result.getAccessToken().length() > 0);
    }

    @Test
    public void expiredTokenIsRefreshedOnceThenTheRequestSucceeds() throws Exception {
        LoginResult2 login = (LoginResult2) login(BackendServer.DEMO_PASSWORD).data;
        AppPrefs.setToken(login.getAccessToken());
        AppPrefs.setRefreshToken(login.getRefreshToken());
        server.expireAccessTokens();
        int refreshes = server.events("token_refresh").size();

        Bundle b = new Bundle();
        b.putString("id", login.getUserId());
        Message2 reply = request("USER_INFO", 121, b);

        assertEquals(201, reply.code);
        assertTrue(reply.data instanceof UserProfile);
        assertEquals(refreshes + 1, server.events("token_refresh").size());
        assertNotEquals(login.getAccessToken(), AppPrefs.getToken());
    }
}
