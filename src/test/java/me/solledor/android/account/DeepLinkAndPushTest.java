package me.solledor.android.account;

import static me.solledor.android.account.SignedInApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTabHost;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import adapters.HomeFragment;
import app.fragment.share.SharePromotionFragment;
import app.fragment.share.VoucherFragment;
import app.map.routes.RouteFragment;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.AuthorDetailActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.service.SolledorFirebaseMessagingService;

/** Issue 12: deep links and push messages land on the screens they name. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndPushTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start();
    }

    @After
    public void letRepliesLand() {
        quiesce();
    }

    @AfterClass
    public static void stopServer() {
        stop(server);
    }

    private static MainActivity main(String key, String value, String... more) {
        Intent intent = new Intent(app(), MainActivity.class).putExtra(key, value);
        for (int i = 0; i < more.length; i += 2) intent.putExtra(more[i], more[i + 1]);
        return open(MainActivity.class, intent);
    }

    @Test
    public void deepLinksAndPushExtrasLandOnTheirScreens() {
        signIn();
        // SplashScreen's Branch start reports no link here, so the signed-in user lands on the home tab
        MainActivity home = mainFromSplash();
        assertNotNull(shown(home, HomeFragment.class));
        assertNull(nextStarted(RouteDetailActivity.class));

        main("KEY_DEEPLINK_TYPE", "route", "KEY_DEEPLINK_ID", String.valueOf(BackendServer.FREE_ROUTE));
        assertEquals("DeepLink", nextStarted(RouteDetailActivity.class).getStringExtra("source"));
        assertEquals(String.valueOf(BackendServer.FREE_ROUTE), SolleDorApp.getInstance().getAppState().getCurrentRoute().getId());

        main("KEY_DEEPLINK_TYPE", "user", "KEY_DEEPLINK_ID", "2");
        assertEquals("2", nextStarted(AuthorDetailActivity.class).getStringExtra("author_id"));

        MainActivity city = main("KEY_DEEPLINK_TYPE", "city", "KEY_DEEPLINK_ID", "1", "KEY_DEEPLINK_NAME", "Berlin");
        RouteFragment routes = shown(city, RouteFragment.class);
        assertEquals("1", routes.getArguments().getString("city_id"));
        assertEquals(13, routes.getArguments().getInt("loadFrom"));

        MainActivity redeem = main("KEY_DEEPLINK_TYPE", "redeem");
        assertEquals(1, ((FragmentTabHost) shown(redeem, SharePromotionFragment.class).getView()).getCurrentTab());
        assertNotNull("the redeem tab shows the code form", shown(redeem, VoucherFragment.class));

        // push extras handed on by the start screen, and a push tapped while the main screen is open
        main("KEY_PUSH_NOTIFICATION_TYPE", "Comment", "KEY_PUSH_NOTIFICATION_ROUTE_ID", "3");
        assertEquals("Notification", nextStarted(RouteDetailActivity.class).getStringExtra("source"));
        assertEquals("3", SolleDorApp.getInstance().getAppState().getCurrentRoute().getId());
        main("KEY_PUSH_NOTIFICATION_TYPE", "CustomNotification");
        assertNull("a custom message opens no tour", nextStarted(RouteDetailActivity.class));
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        open.newIntent(new Intent().putExtra("type", "Publisher").putExtra("route_id", "1"));
        settle();
        assertEquals("Notification", nextStarted(RouteDetailActivity.class).getStringExtra("source"));
    }

    private static RemoteMessage message(String type, String image) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Title " + type);
        b.putString("gcm.n.body", "Body " + type);
        if (type != null) b.putString("type", type);
        b.putString("route_id", "3");
        b.putString("name", "Old Town");
        if (image != null) b.putString("image", image);
        return new RemoteMessage(b);
    }

    @Test
    public void eachPushTypeIsPostedAndItsTapOpensItsScreen() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        SolledorFirebaseMessagingService service = Robolectric.buildService(SolledorFirebaseMessagingService.class).create().get();
        for (String type : new String[]{"Comment", "Publisher", "Destination", "TourPurchase"}) {
            nm.cancelAll();
            service.onMessageReceived(message(type, null));
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Title " + type, n.extras.getString(NotificationCompat.EXTRA_TITLE));
            Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
            Intent opens = tap[tap.length - 1];
            assertEquals(RouteDetailActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals("3", opens.getStringExtra("route_id"));
            assertEquals(type, opens.getStringExtra("type"));
        }

        nm.cancelAll();
        service.onMessageReceived(message("CustomNotification", server.baseUrl() + "media/group.photo.png"));
        await("custom notification posted once its image has loaded", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Intent[] tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        assertEquals("Title CustomNotification", tap[tap.length - 1].getStringExtra("name"));

        nm.cancelAll();
        service.onMessageReceived(message(null, null));
        service.onMessageReceived(message("Unknown", null));
        assertTrue("no type, no notification", shadowOf(nm).getAllNotifications().isEmpty());

        service.onNewToken("token-1");
        assertEquals("token-1", AppPrefs.getRegistrationId());
    }
}
