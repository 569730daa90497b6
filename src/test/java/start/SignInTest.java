/*
 * Covers email sign-in, sign-up, password reset, the guest path and the Apple, Google and Facebook
 * paths of the sign-in slide, plus LoginActivity, against one backend replacement shared by the
 * class. Most tests start the app from SplashScreen and move the pager to page 5 with
 * AppRun.toSignInSlide; the LoginActivity test opens that screen directly by intent. Results are
 * checked in three places: the activity the app starts next, the app's state and preferences, and
 * what the server recorded (users and "password_reset" events). Dialogs are read through
 * AppRun.dialog, which returns the latest alert dialog only while it is showing, or null.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.LoginActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;

/** The sign-in slide (SignInFragment through LoginMessageHandler and AppService) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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
     * The SignUpActivity that the splash opens, with its pager moved to the sign-in slide.
     */
    private static Activity signInSlide() {
        return AppRun.toSignInSlide(AppRun.startFromSplash());
    }

    @Test
    public void emailSignInLandsOnMain() {
        // AppRun.signIn opens the email form, types both fields and presses sign in; follow then
        // pumps until an activity is started and opens it.
        AppRun.signIn(signInSlide(), BackendServer.DEMO_EMAIL, BackendServer.DEMO_PASSWORD);
        assertTrue(AppRun.follow() instanceof MainActivity);
        assertTrue(SolleDorApp.getInstance().getAppState().isLoggedIn());
        assertEquals(BackendServer.DEMO_EMAIL, AppPrefs.getUserName());
    }

    @Test
    public void signUpMakesTheAccountAndLandsOnMain() {
        Activity s = signInSlide();
        // The clear sign-up button opens the sign-up form on the same slide, whose three fields
        // are typed next.
        AppRun.click(s, R.id.clear_sign_up_button);
        AppRun.type(s, R.id.sign_up_email_edit_text, "new.walker@mail.example");
        AppRun.type(s, R.id.sign_up_password_edit_text, "walk1234");
        AppRun.type(s, R.id.password_confirm, "walk1234");
        AppRun.click(s, R.id.sign_up_in_button);
        // AppRun.click settles for about 30 pump rounds, long enough for the request to reach the
        // server, so the new account can be checked right away.
        assertTrue(server.userExists("new.walker@mail.example"));
        // After sign-up a dialog titled with no_credit_alert is shown; pressing OK is what lets
        // MainActivity start.
        assertEquals(s.getString(R.string.no_credit_alert), shadowOf(AppRun.dialog()).getTitle().toString());
        AppRun.pressOk();
        assertTrue(AppRun.follow() instanceof MainActivity);
        assertEquals("new.walker@mail.example", AppPrefs.getUserName());
    }

    @Test
    public void resetPasswordSendsTheMail() {
        Activity s = signInSlide();
        // The address typed into the sign-in email field is expected to be carried into the reset
        // dialog's username field.
        AppRun.type(s, R.id.sign_in_email_edit_text, BackendServer.DEMO_EMAIL);
        AppRun.click(s, R.id.forgot_password);
        AlertDialog ask = AppRun.dialog();
        assertEquals(BackendServer.DEMO_EMAIL, ((EditText) ask.findViewById(R.id.edit_text_username)).getText().toString());
        AppRun.pressOk();
        // Exactly one reset mail is expected on the class's shared server.
        assertEquals(1, server.events("password_reset").size());
        assertEquals(s.getString(R.string.reset_password_sent_message), AppRun.dialogMessage());
    }

    @Test
    public void loginScreenSendsTheResetMailAndLeadsToSignUp() {
        // The same intent is opened twice below, once for each way this screen leads to sign-up.
        Intent open = new Intent(AppRun.app(), LoginActivity.class).putExtra("startFrom", 0);
        Activity login = AppRun.open(open);
        assertFalse("no progress before a request", login.findViewById(R.id.login_progress).isShown());
        AppRun.type(login, R.id.email, BackendServer.DEMO_EMAIL);
        AppRun.tap(login.findViewById(R.id.ForgotPassword));
        // Both the title and the email field must lie on a view with a drawn background; the
        // title's id is looked up by name because it belongs to the platform, not to the app's R
        // class.
        AlertDialog reset = AppRun.dialog(); // its title and field sit on the dialog's card
        assertTrue(onCard(reset.findViewById(android.content.res.Resources.getSystem().getIdentifier("alertTitle", "id", "android"))));
        assertTrue(onCard(reset.findViewById(R.id.userEmail)));
        EditText asked = AppRun.dialog().findViewById(R.id.userEmail);
        assertEquals(BackendServer.DEMO_EMAIL, asked.getText().toString());
        assertTrue(asked.getHint().length() > 0);
        // Counted before pressing OK, so the check holds however many reset mails other tests of
        // the class have already sent to the shared server.
        int sent = server.events("password_reset").size();
        AppRun.pressOk();
        assertEquals(sent + 1, server.events("password_reset").size());
        AppRun.tap(login.findViewById(R.id.signup_button));
        // nextStarted skips any other activities started on the way; a pageNumber of 5 is the
        // sign-in slide, and a missing extra reads as 0 and fails.
        assertEquals("the sign-in slide", 5, AppRun.nextStarted(SignUpActivity.class).getIntExtra("pageNumber", 0));
        assertTrue(login.isFinishing());
        // The first LoginActivity finished when it led to sign-up, so a new one is opened from the
        // same intent to try the showSignup button.
        login = AppRun.open(open);
        AppRun.tap(login.findViewById(R.id.showSignup));
        assertEquals("opened from the start (startFrom 0)", 5, AppRun.nextStarted(SignUpActivity.class).getIntExtra("pageNumber", 0));
        assertTrue(login.isFinishing());
    }

    /** True when a view, or a view it lies in, draws a background behind it. */
    private static boolean onCard(android.view.View v) {
        // Walks from the view up through its parents and stops at the first parent that is not a
        // View, which is the top of the tree.
        for (; v != null; v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null) {
            // A null background, or one whose opacity is TRANSPARENT, does not count, so the walk
            // goes on to the parent; translucent or opaque backgrounds count.
            if (v.getBackground() != null && v.getBackground().getOpacity() != android.graphics.PixelFormat.TRANSPARENT) return true;
        }
        return false;
    }

    @Test
    public void continueAsGuestLandsOnMain() {
        AppRun.click(signInSlide(), R.id.guest_login_button);
        assertTrue(AppRun.follow() instanceof MainActivity);
        // Guests are stored under a generated user name beginning with "android-guest", yet the
        // app state reports them as not signed in.
        assertTrue(AppPrefs.getUserName().startsWith("android-guest"));
        assertFalse("a guest is not signed in", SolleDorApp.getInstance().getAppState().isLoggedIn());
    }

    @Test
    public void emptyMalformedEmailAndWrongPasswordShowTheMessages() {
        Activity s = signInSlide();
        // Empty strings pass AppRun.type, which only asserts that each field has a hint, so the
        // app's own empty-field message is shown.
        AppRun.signIn(s, "", "");
        assertEquals(s.getString(R.string.empty_username_password_message), AppRun.dialogMessage());
        AppRun.pressOk();

        // The same screen is reused: the sign-up form is opened after the first dialog is
        // dismissed.
        AppRun.click(s, R.id.clear_sign_up_button);
        AppRun.type(s, R.id.sign_up_email_edit_text, "not-an-address");
        AppRun.type(s, R.id.sign_up_password_edit_text, "walk1234");
        AppRun.type(s, R.id.password_confirm, "walk1234");
        AppRun.click(s, R.id.sign_up_in_button);
        assertEquals(s.getString(R.string.email_not_correct_message), AppRun.dialogMessage());
        AppRun.pressOk();

        AppRun.signIn(s, BackendServer.DEMO_EMAIL, "not-the-password");
        // This message is compared as literal text, not as a string resource.
        assertEquals("Invalid email or password", AppRun.dialogMessage());
        assertFalse(SolleDorApp.getInstance().getAppState().isLoggedIn());
    }

    @Test
    public void facebookGoogleAndAppleEndInTheirCancelOrErrorPaths() {
        Activity s = signInSlide();
        // Apple sign-in is expected to end in an error dialog that must be dismissed before the
        // next button is clicked; the Google and Facebook clicks are only checked to leave the
        // screen open and the user signed out.
        AppRun.click(s, R.id.apple_sign_in_button);
        AlertDialog appleError = AppRun.dialog();
        assertNotNull("Apple sign-in fails into its error dialog", appleError);
        AppRun.pressOk();
        AppRun.click(s, R.id.google_sign_in_text_button);
        AppRun.click(s, R.id.facebook_sign_in_text_button);
        assertFalse(s.isFinishing());
        assertFalse(SolleDorApp.getInstance().getAppState().isLoggedIn());
    }
}
