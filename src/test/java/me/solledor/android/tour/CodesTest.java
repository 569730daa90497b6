/*
 * Checks the voucher and booking code screens against a backend started once for the class, with
 * the demo account signed in before each test. enter() opens VoucherCodeActivity once per test,
 * types a code, taps submit and returns the next dialog, found by nextDialog comparing against the
 * dialog shown before. Results are read from the dialog's type, the activity started next, the
 * session state and the server's records. A tour code leads through language choice and
 * confirmation to checkout, credit codes add credits, and unknown codes lead neither to a tour nor
 * to checkout.
 */
package me.solledor.android.tour;

import static start.AppRun.tap;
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
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import dialogs.BookingState;
import dialogs.LanguageDialog;
import dialogs.RouteConfirmDialog;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.DownloadManagerActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.voucher.BookingReferenceActivity;
import me.solledor.android.activity.voucher.VoucherCodeActivity;
import me.solledor.android.model.SessionState;

/** The voucher code screen: a good code gives its tour (language, confirm, checkout) or credits; an unknown one is refused. */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    private static BackendServer server;
    /**
     * Created on the first enter() and reused for later codes in the same test; JUnit makes a new
     * instance per test, so it starts null each time.
     */
    private Activity screen;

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
        TourJobs.signIn(BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
    }

    private Dialog enter(String code) throws Exception {
        if (screen == null) {
            screen = Robolectric.buildActivity(VoucherCodeActivity.class,
                    new Intent(app(), VoucherCodeActivity.class)).setup().get();
        }
        // Recorded before typing so the wait only accepts a dialog raised by this submit.
        Dialog before = ShadowDialog.getLatestDialog();
        start.AppRun.type(screen, R.id.query_et, code);
        start.AppRun.tap(screen.findViewById(R.id.submit_btn));
        return nextDialog(before);
    }

    private static Dialog nextDialog(Dialog before) throws Exception {
        // The wait needs a dialog that exists, differs from the earlier one and is showing.
        pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void goodCodeGivesItsTourThroughLanguageAndConfirm() throws Exception {
        // a dialog partly covering the screen pauses and resumes it; the code's result still comes
        screen = Robolectric.buildActivity(VoucherCodeActivity.class,
                new Intent(app(), VoucherCodeActivity.class)).setup().pause().resume().get();
        // The code is typed upper-cased and must still be accepted.
        Dialog languages = enter(BackendServer.COUPON_CODE.toUpperCase());
        assertTrue(languages instanceof LanguageDialog);
        start.AppRun.tap(languages.findViewById(R.id.confirm_button));
        Dialog confirm = nextDialog(languages);
        assertTrue(confirm instanceof RouteConfirmDialog);
        start.AppRun.tap(confirm.findViewById(R.id.confirm_button));

        // The confirm tap starts the download screen at once, so it is read without pumping.
        Intent checkout = shadowOf(app()).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), checkout.getComponent().getClassName());
        // The session's selected route must be the paid route the code belongs to.
        assertEquals(String.valueOf(BackendServer.PAID_ROUTE),
                SolleDorApp.getInstance().getAppState().getSelectionRoute().getId());
    }

    @Test
    public void creditCodeGivesCreditsAndUnknownCodeIsRefused() throws Exception {
        SessionState session = SolleDorApp.getInstance().getAppState();
        enter(BackendServer.CITY_CREDIT_CODE.toUpperCase());
        // A credit code adds at least one entry to the session's restricted credits.
        assertTrue(session.getRestrictCredits().size() > 0);

        Dialog refused = enter("NOSUCHCODE1");
        // The refused dialog's class name is the failure message; it must be neither the language
        // nor the confirm dialog.
        assertTrue(refused.getClass().getName(), !(refused instanceof LanguageDialog) && !(refused instanceof RouteConfirmDialog));
        // No activity may start after a refused code.
        assertEquals(0, shadowOf(app()).getNextStartedActivity() == null ? 0 : 1);
    }

    @Test
    public void bookingReferenceGivesItsTourAndAnUnknownOneShowsTheInvalidCodeView() throws Exception {
        Activity vouchers = Robolectric.buildActivity(VoucherCodeActivity.class, new Intent(app(), VoucherCodeActivity.class)).setup().get();
        start.AppRun.tap(vouchers.findViewById(R.id.action_category));
        // The category action starts BookingReferenceActivity with a BookingState of GYG.
        Intent toBooking = start.AppRun.nextStarted(BookingReferenceActivity.class);
        assertEquals(BookingState.GYG, toBooking.getSerializableExtra("BookingState"));
        Activity booking = Robolectric.buildActivity(BookingReferenceActivity.class, toBooking).setup().get();
        // An unknown reference is typed into to_et and sent with clear_btn; the invalid code view
        // must appear and nothing is bought.
        start.AppRun.type(booking, R.id.to_et, "BK-9999");
        start.AppRun.tap(booking.findViewById(R.id.clear_btn));
        pumpUntil(() -> booking.findViewById(R.id.layout_code_invalid).getVisibility() == View.VISIBLE);
        assertFalse(server.hasPurchased(BackendServer.DEMO_EMAIL, BackendServer.BOOKING_ROUTE));
        assertTrue(start.AppRun.texts(booking.findViewById(R.id.layout_code_invalid)).contains(booking.getString(R.string.hint_incorrect_booking_number)));

        // The real reference, upper-cased, is typed into from_et and sent with submit_btn; the
        // server records the purchase and a confirm dialog follows.
        start.AppRun.type(booking, R.id.from_et, BackendServer.BOOKING_REFERENCE.toUpperCase());
        start.AppRun.tap(booking.findViewById(R.id.submit_btn));
        pumpUntil(() -> server.hasPurchased(BackendServer.DEMO_EMAIL, BackendServer.BOOKING_ROUTE));
        pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof RouteConfirmDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        start.AppRun.tap(confirm.findViewById(R.id.confirm_button));
        assertEquals(DownloadManagerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tourCodesTabShowsTheShareCodeAndRedeemsAFriendsCode() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        // The tour codes tab loads the user's share code and shows "demo-share".
        tap(main.findViewById(R.id.tab_audiotours_purchase));
        pumpUntil(() -> main.findViewById(R.id.swf_code) != null
                && "demo-share".equals(((TextView) main.findViewById(R.id.swf_code)).getText().toString()));
        start.AppRun.tap(main.findViewById(R.id.share_post));
        // The share post action brings up the voucher input with its submit button.
        pumpUntil(() -> main.findViewById(R.id.submit_button) != null);

        start.AppRun.type(main, R.id.voucher_input, BackendServer.FRIEND_SWF_CODE);
        start.AppRun.tap(main.findViewById(R.id.submit_button));
        // A friend's code must leave one swf credit on both the server and the session.
        pumpUntil(() -> server.swfCredits(BackendServer.DEMO_EMAIL) == 1
                && SolleDorApp.getInstance().getAppState().getSwfCredits() == 1);

        // An unknown code opens VoucherCodeActivity instead of granting credit.
        start.AppRun.type(main, R.id.voucher_input, "nope-1");
        start.AppRun.tap(main.findViewById(R.id.submit_button));
        Intent[] next = new Intent[1];
        pumpUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(VoucherCodeActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
