/*
 * Checks that deep-link extras, push extras and posted push notifications lead to the screens they
 * name. Each case opens MainActivity or a service with crafted extras against a shared
 * BackendServer. It checks the next started activity, the shown fragment, the current route in
 * SolleDorApp's app state, or the notifications in Robolectric's NotificationManager shadow. The
 * token test follows a new FCM token into AppPrefs, through a failed registration fetch, and on to
 * the server at the next start.
 */
package me.solledor.android.account;

import static me.solledor.android.account.SignedInApp.*;
import static start.AppRun.nextStarted;
import static start.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTabHost;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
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
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.AuthorDetailActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.service.RegistrationIntentService;
import me.solledor.android.service.SolledorFirebaseMessagingService;

/** Deep links and push messages land on the screens they name. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndPushTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @After
    public void letRepliesLand() {
        start.AppRun.settle(); // replies under way land before the next test
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    /**
     * Opens MainActivity with one extra and then extra pairs from more. For example, main("a",
     * "1", "b", "2") puts a=1 and b=2. An odd-length more throws ArrayIndexOutOfBoundsException.
     */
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
        // With no link, the signed-in start shows the home fragment and starts no route detail
        // screen.
        assertNotNull(shown(home, HomeFragment.class));
        assertNull(nextStarted(RouteDetailActivity.class));

        main("KEY_DEEPLINK_TYPE", "route", "KEY_DEEPLINK_ID", String.valueOf(BackendServer.FREE_ROUTE));
        // A route link starts the detail screen marked "DeepLink" and also sets the current route
        // in app state to that id.
        assertEquals("DeepLink", nextStarted(RouteDetailActivity.class).getStringExtra("source"));
        assertEquals(String.valueOf(BackendServer.FREE_ROUTE), SolleDorApp.getInstance().getAppState().getCurrentRoute().getId());

        main("KEY_DEEPLINK_TYPE", "user", "KEY_DEEPLINK_ID", "2");
        assertEquals("2", nextStarted(AuthorDetailActivity.class).getStringExtra("author_id"));

        MainActivity city = main("KEY_DEEPLINK_TYPE", "city", "KEY_DEEPLINK_ID", "1", "KEY_DEEPLINK_NAME", "Berlin");
        RouteFragment routes = shown(city, RouteFragment.class);
        // A city link opens the route list fragment for that city, passing its id and loadFrom 13
        // as arguments.
        assertEquals("1", routes.getArguments().getString("city_id"));
        assertEquals(13, routes.getArguments().getInt("loadFrom"));

        MainActivity redeem = main("KEY_DEEPLINK_TYPE", "redeem");
        // The redeem link selects tab 1 of the share screen's tab host, which is the fragment's
        // root view.
        assertEquals(1, ((FragmentTabHost) shown(redeem, SharePromotionFragment.class).getView()).getCurrentTab());
        assertNotNull("the redeem tab shows the code form", shown(redeem, VoucherFragment.class));

        // push extras handed on by the start screen, and a push tapped while the main screen is open
        main("KEY_PUSH_NOTIFICATION_TYPE", "Comment", "KEY_PUSH_NOTIFICATION_ROUTE_ID", "3");
        // Push extras use keys of their own, and the detail screen they start is marked
        // "Notification".
        Intent pushed = nextStarted(RouteDetailActivity.class);
        assertEquals("Notification", pushed.getStringExtra("source"));
        assertEquals("3", SolleDorApp.getInstance().getAppState().getCurrentRoute().getId());
        // the tour is known by its id alone: its header shows no "null", then the title once the tour is loaded
        TextView header = Robolectric.buildActivity(RouteDetailActivity.class, pushed).setup().get().findViewById(R.id.nav_bar_title_text);
        // Right after setup the header is empty, since only the tour id is known.
        assertEquals("", header.getText().toString());
        // The title arrives once the tour has been loaded from the server, so the check waits for
        // it.
        await("the pushed tour's title in the header", () -> "Utrecht by Bike".contentEquals(header.getText()));
        main("KEY_PUSH_NOTIFICATION_TYPE", "CustomNotification");
        assertNull("a custom message opens no tour", nextStarted(RouteDetailActivity.class));
        ActivityController<MainActivity> open = Robolectric.buildActivity(MainActivity.class).setup();
        // A push delivered to a running MainActivity uses the plain keys "type" and "route_id",
        // not the KEY_ extras above.
        open.newIntent(new Intent().putExtra("type", "Publisher").putExtra("route_id", "1"));
        settle();
        assertEquals("Notification", nextStarted(RouteDetailActivity.class).getStringExtra("source"));
    }

    /**
     * Builds a push with a notification title and body and a fixed route id and name. A null type
     * or image leaves that key out of the bundle altogether.
     */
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
        // Each of these four types posts a notification whose tap opens RouteDetailActivity with
        // the route id and type.
        for (String type : new String[]{"Comment", "Publisher", "Destination", "TourPurchase"}) {
            // Clearing first makes get(0) the notification of this message.
            nm.cancelAll();
            service.onMessageReceived(message(type, null));
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Title " + type, n.extras.getString(NotificationCompat.EXTRA_TITLE));
            Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
            // The last saved intent is the one the tap brings to the front; any earlier ones form
            // the stack under it.
            Intent opens = tap[tap.length - 1];
            assertEquals(RouteDetailActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals("3", opens.getStringExtra("route_id"));
            assertEquals(type, opens.getStringExtra("type"));
        }

        nm.cancelAll();
        // A custom push carries an image URL served by the test server, and its notification is
        // posted only after that image has loaded.
        service.onMessageReceived(message("CustomNotification", server.baseUrl() + "media/group.photo.png"));
        await("custom notification posted once its image has loaded", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Intent[] tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        // The tap opens MainActivity with the push title passed as the name extra.
        assertEquals("Title CustomNotification", tap[tap.length - 1].getStringExtra("name"));

        nm.cancelAll();
        service.onMessageReceived(message(null, null));
        service.onMessageReceived(message("Unknown", null));
        // A push without a type and one with an unknown type both post nothing.
        assertTrue("no type, no notification", shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void thePushTokenIsStoredAndSentToTheServerOnTheNextStart() {
        signIn();
        // FCM hands the app a new token through the messaging service
        Robolectric.buildService(SolledorFirebaseMessagingService.class).create().get().onNewToken("token-2");
        // The new token is saved right away, before it is sent anywhere.
        assertEquals("token-2", AppPrefs.getRegistrationId());

        // The registration service asks FCM for the token, which asks Play services; Robolectric has
        // none (so the start screen's Play services check fails too and the test starts the service):
        // the fetch fails, the stored token stays and the service still reports it is done
        boolean[] done = new boolean[1];
        // The receiver is registered before the service starts, so its completion broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("registrationComplete"));
        Robolectric.buildService(RegistrationIntentService.class, new Intent(app(), RegistrationIntentService.class)).create().startCommand(0, 1);
        // The same token fetch the service makes is obtained here, so the test can wait on its
        // outcome.
        Task<String> fetch = FirebaseMessaging.getInstance().getToken();
        await("registration done and the token fetch over", () -> done[0] && fetch.isComplete());
        settle();
        // The fetch failed, yet the stored token stayed and the sent-to-server flag stayed false.
        assertFalse(fetch.isSuccessful());
        assertEquals("token-2", AppPrefs.getRegistrationId());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("sentTokenToServer", false));

        // the next start sends the stored token with the user's location
        mainFromSplash();
        // The next start sends the stored token, and the server then has it for the demo user.
        await("the server has the device token", () -> "token-2".equals(server.deviceToken(BackendServer.DEMO_EMAIL)));
    }
}
