/*
 * Checks checkout from the tour detail screen against a backend started once for the class, with
 * the demo account signed in before each test. tapAction and payWithChosenCredit fetch a tour from
 * the API, make it the session's current route, open RouteDetailActivity, tap its action and
 * return the activity started next. Tests open that intent as DownloadManagerActivity, then poll
 * the server's purchase records, the tour repository and the downloaded files. A free tour ends
 * bought and on disk; a paid tour goes to billing and stays unbought. Credits from redeemed codes
 * pay for paid tours, and a declined payment reaches the server as an event.
 */
package me.solledor.android.tour;

import static start.AppRun.app;
import static me.solledor.android.tour.TourJobs.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.StatisticsAdapter;
import app.broadcast.ApiClient;
import me.solledor.android.activity.settings.TourCreditsActivity;
import me.solledor.android.model.event.BillingUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.FileUtils2;
import app.util.TourRepository;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.activity.RouteDetailActivity;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;

/** Checkout from the tour detail screen: free tours bought on the server and downloaded; paid ones go to billing. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = start.AppRun.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        start.AppRun.stopBackend(server);
    }

    @Before
    public void signIn() throws Exception {
        // WorkManager is set up again before each sign-in, so work the screens enqueue has a
        // manager to run on.
        TourJobs.initWorkManager();
        TourJobs.signIn(BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
    }

    /** Opens the detail screen of a tour as a list tap does and taps its action button. */
    static Intent tapAction(int routeId) throws Exception {
        Tour tour = app.broadcast.ApiClient.api.getRouteDetail(String.valueOf(routeId), "en").execute().body();
        // The detail screen is opened with no route id in its intent; it works from this current
        // route in the session.
        SolleDorApp.getInstance().getAppState().setCurrentRoute(tour);
        Activity detail = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent(app(), RouteDetailActivity.class).putExtra("source", "List")).setup().get();
        // Waits for the current route to carry a title before tapping the action.
        pumpUntil(() -> SolleDorApp.getInstance().getAppState().getCurrentRoute().getTitle() != null);
        start.AppRun.tap(detail.findViewById(R.id.poi_detail_action_layout));
        // One-slot array lets the lambda hand back the intent it found, since captured locals must
        // be effectively final.
        Intent[] next = new Intent[1];
        // Each poll takes the next started activity off the queue; the first non-null one is
        // returned.
        pumpUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void freeTourIsBoughtOnTheServerAndDownloaded() throws Exception {
        Intent checkout = tapAction(BackendServer.FREE_ROUTE);
        assertEquals(DownloadManagerActivity.class.getName(), checkout.getComponent().getClassName());
        Activity download = Robolectric.buildActivity(DownloadManagerActivity.class, checkout).setup().get();
        ((androidx.viewpager2.widget.ViewPager2) download.findViewById(R.id.id_7f0a06da)).setCurrentItem(0, false);
        start.AppRun.tap(download.findViewById(R.id.action_button));
        // The tap starts a chooser; its wrapped EXTRA_INTENT is a mail intent whose first
        // recipient is checked.
        Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@tours.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Waits for the server to record the purchase, then for the repository to hold the full
        // tour.
        pumpUntil(() -> server.hasPurchased(BackendServer.DEMO_EMAIL, BackendServer.FREE_ROUTE));
        String id = String.valueOf(BackendServer.FREE_ROUTE);
        pumpUntil(() -> TourRepository.isRouteFull(id));
        Tour saved = TourRepository.getFullRoute(id);
        // The saved tour has three stops.
        assertEquals(3, saved.getLocations().size());
        Set<String> onDisk = new HashSet<>();
        // Hashes every file in the tour's download directory; if the directory is absent,
        // listFiles gives null and the loop throws.
        for (File f : new File(FileUtils2.getDownloadDir(app(), id)).listFiles()) {
            try (FileInputStream in = new FileInputStream(f)) {
                onDisk.add(FileUtils2.md5Hex(in));
            }
        }
        Tour served = app.broadcast.ApiClient.api.getRouteDetail(id, "en").execute().body();
        // Each stop the server lists must have its clip MD5 among the file hashes; extra files on
        // disk do not fail this.
        for (TourLocation stop : served.getLocations()) {
            assertTrue("stop audio on disk with its MD5", onDisk.contains(stop.getClipMD5()));
        }
    }

    @Test
    public void paidTourGoesToBillingWhichAnswersUnpaid() throws Exception {
        Intent checkout = tapAction(BackendServer.PAID_ROUTE);
        assertEquals(DownloadManagerActivity.class.getName(), checkout.getComponent().getClassName());
        Robolectric.buildActivity(DownloadManagerActivity.class, checkout).setup();
        // Nothing positive marks the end of a paid checkout here, so it pumps a fixed three
        // seconds before checking that no purchase or download happened.
        TourJobs.pumpFor(3000);

        assertFalse(server.hasPurchased(BackendServer.DEMO_EMAIL, BackendServer.PAID_ROUTE));
        assertFalse(TourRepository.isRouteFull(String.valueOf(BackendServer.PAID_ROUTE)));
    }

    /** Taps the action of a tour the user holds credits for: the payment options come up with the credit chosen. */
    private static Intent payWithChosenCredit(int routeId, int radio) throws Exception {
        // Kept so the wait below only accepts a dialog shown by this tap.
        Dialog before = ShadowDialog.getLatestDialog();
        Tour tour = app.broadcast.ApiClient.api.getRouteDetail(String.valueOf(routeId), "en").execute().body();
        SolleDorApp.getInstance().getAppState().setCurrentRoute(tour);
        Activity detail = Robolectric.buildActivity(RouteDetailActivity.class,
                new Intent(app(), RouteDetailActivity.class).putExtra("source", "List")).setup().get();
        TourJobs.pumpFor(500);
        start.AppRun.tap(detail.findViewById(R.id.poi_detail_action_layout));
        pumpUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog options = ShadowDialog.getLatestDialog();
        // The given credit radio button must already be checked before the positive button is
        // tapped.
        assertTrue(((RadioButton) options.findViewById(radio)).isChecked());
        start.AppRun.tap(options.findViewById(R.id.btn_positive));
        Intent[] next = new Intent[1];
        pumpUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void creditsPayForPaidToursAndADeclinedPaymentIsReported() throws Exception {
        // Redeems a friend code and a city credit coupon on the server before the credits screen
        // is opened.
        ApiClient.api.sendPromotionalCode(BackendServer.FRIEND_SWF_CODE).execute();
        ApiClient.api.sendCouponCode(BackendServer.CITY_CREDIT_CODE, false, null).execute();
        // the credits screen reads them from the server
        Activity credits = Robolectric.buildActivity(TourCreditsActivity.class).setup().get();
        RecyclerView cities = credits.findViewById(R.id.recycle_list);
        // Waits for one swf credit on screen and exactly one city row.
        pumpUntil(() -> "1".equals(((TextView) credits.findViewById(R.id.swf_credits)).getText().toString())
                && cities.getAdapter().getItemCount() == 1);
        // That city row holds two credits.
        assertEquals(2, ((StatisticsAdapter) cities.getAdapter()).getStats().get(0).getValue());
        assertEquals("no empty-list text over a city's credits", View.GONE, credits.findViewById(R.id.tv_empty_view).getVisibility());

        // Route 4 is paid with the swf credit, leaving the server count at 0, so the single credit
        // was spent.
        Robolectric.buildActivity(DownloadManagerActivity.class, payWithChosenCredit(4, R.id.credit_swf_radio)).setup();
        pumpUntil(() -> TourRepository.isRouteFull("4"));
        assertTrue(server.hasPurchased(BackendServer.DEMO_EMAIL, 4));
        assertEquals(0, server.swfCredits(BackendServer.DEMO_EMAIL));

        // The booking route is paid with the city credit.
        Robolectric.buildActivity(DownloadManagerActivity.class, payWithChosenCredit(BackendServer.BOOKING_ROUTE, R.id.credit_city_radio)).setup();
        pumpUntil(() -> TourRepository.isRouteFull(String.valueOf(BackendServer.BOOKING_ROUTE)));
        assertTrue(server.hasPurchased(BackendServer.DEMO_EMAIL, BackendServer.BOOKING_ROUTE));

        // the store declines a payment: the server hears of it
        Intent checkout = tapAction(BackendServer.PAID_ROUTE);
        Activity pay = Robolectric.buildActivity(DownloadManagerActivity.class, checkout).setup().get();
        // A billing update with an ERROR response is posted on the default EventBus, as the
        // store's answer would be.
        BillingUpdate declined = new BillingUpdate();
        declined.setBillingResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build());
        EventBus.getDefault().post(declined);
        // The server's decline events must include one whose text holds a "|" followed by the paid
        // route's id.
        pumpUntil(() -> server.events("payment_decline").stream().anyMatch(e -> e.contains("|" + BackendServer.PAID_ROUTE)));
        assertFalse(server.hasPurchased(BackendServer.DEMO_EMAIL, BackendServer.PAID_ROUTE));
        // Tapping a button on the latest dialog must finish the checkout activity.
        start.AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.id_7f0a040d));
        assertTrue("the declined checkout closes", pay.isFinishing());
    }
}
