/*
 * Drives the account tab and the edit-profile screen against a BackendServer shared by the class.
 * Each test starts from SignedInApp's signIn, or from a guest start through the splash and sign-in
 * slide. Rows are tapped through AppRun, and the test checks which activity is started next or
 * which fragment is shown after settle. The profile test saves through the server, then checks the
 * stored name, the avatar bytes and AppPrefs. Tests depend on the server's demo account, so its
 * name and email must match what is asserted.
 */
package me.solledor.android.account;

import static me.solledor.android.account.SignedInApp.*;
import static start.AppRun.nextStarted;
import static start.AppRun.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import app.settings.AccountFragment;
import app.settings.EditProfileFragment;
import app.settings.HelpTabsFragment;
import app.settings.SettingsFragment;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.activity.notification.NotificationActivity;
import me.solledor.android.activity.settings.PlaybackOptionsActivity;
import me.solledor.android.activity.settings.ProfileActivity;
import me.solledor.android.activity.settings.TourCreditsActivity;
import start.AppRun;

/** The account tab of a signed-in user, its entries, and the edit-profile screen saving to the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndProfileTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppRun.startBackend();
    }

    @After
    public void letRepliesLand() {
        AppRun.settle(); // replies under way land before the next test
    }

    @AfterClass
    public static void stopServer() {
        AppRun.stopBackend(server);
    }

    @Test
    public void accountTabShowsTheUserAndItsEntriesOpenWhatTheyName() {
        // Signing in before the screen opens is what makes the tab show the logged-in frame and
        // the email checked below.
        signIn();
        MainActivity main = open(MainActivity.class, new Intent(app(), MainActivity.class));
        AppRun.tap(main.findViewById(R.id.tab_settings));
        // settle lets the tab switch finish before the shown fragment is looked up.
        settle();
        View account = shown(main, AccountFragment.class).getView();
        assertEquals(BackendServer.DEMO_EMAIL, ((TextView) account.findViewById(R.id.username)).getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.loggedInFrame).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.signInPrompt).getVisibility());
        // each row shows the words for what a tap on it does
        int[][] rows = {{R.id.profileFrame, R.string.edit_profile_title}, {R.id.tourCreditsFrame, R.string.label_tour_credits},
                {R.id.displayFrame, R.string.account_display}, {R.id.recurringFrame, R.string.label_playback_options},
                {R.id.locationFrame, R.string.account_sign_out}, {R.id.helpFrame, R.string.help_support},
                {R.id.supportFrame, R.string.about}, {R.id.aboutFrame, R.string.label_notifications},
                {R.id.deleteAccountFrame, R.string.account_delete}};
        // Each row must show exactly one text, so an extra label inside a row also fails. Row ids
        // are paired with the text the row shows, not with their names: for example, aboutFrame
        // shows the notifications label and opens NotificationActivity.
        for (int[] row : rows) {
            assertEquals(List.of(main.getString(row[1])), AppRun.texts(account.findViewById(row[0])));
        }

        AppRun.tap(account.findViewById(R.id.recurringFrame));
        // Playback options opened from this tab carry "Settings" as loadFrom.
        assertEquals("Settings", nextStarted(PlaybackOptionsActivity.class).getStringExtra("loadFrom"));
        AppRun.tap(account.findViewById(R.id.tourCreditsFrame));
        assertNotNull(nextStarted(TourCreditsActivity.class));
        AppRun.tap(account.findViewById(R.id.aboutFrame));
        assertNotNull(nextStarted(NotificationActivity.class));
        AppRun.tap(account.findViewById(R.id.profileFrame));
        assertNotNull(nextStarted(ProfileActivity.class));
        AppRun.tap(account.findViewById(R.id.displayFrame));
        settle();
        assertNotNull(shown(main, SettingsFragment.class));
        // Switching to another tab and back must bring back the display settings view where it was
        // left, not the account rows.
        AppRun.tap(main.findViewById(R.id.tab_audiotours));
        AppRun.tap(main.findViewById(R.id.tab_settings));
        settle();
        assertTrue("the tab comes back where it was left", shown(main, SettingsFragment.class).getView().isShown());
        main.onBackPressed(); // back to the account rows
        settle();
        AppRun.tap(shown(main, AccountFragment.class).getView().findViewById(R.id.helpFrame));
        settle();
        assertNotNull(shown(main, HelpTabsFragment.class));
    }

    @Test
    public void aGuestsAccountTabLeadsToSignUpAndKeepsHelpOpen() {
        // Enters as a guest from the splash screen, so nobody is signed in.
        AppRun.click(AppRun.toSignInSlide(AppRun.startFromSplash()), R.id.guest_login_button);
        MainActivity main = (MainActivity) AppRun.follow();
        AppRun.tap(main.findViewById(R.id.tab_settings));
        settle();
        View account = shown(main, AccountFragment.class).getView();
        assertEquals(View.VISIBLE, account.findViewById(R.id.signInPrompt).getVisibility());
        // Every logged-in part is hidden for a guest, not only the frame.
        for (int part : new int[]{R.id.loggedInFrame, R.id.loggedInViews, R.id.loggedInViews2}) {
            assertEquals(View.GONE, account.findViewById(part).getVisibility());
        }

        // the prompt and the location row open the sign-in slide; playback and display ask first
        AppRun.tap(account.findViewById(R.id.signInPrompt));
        Activity signUp = AppRun.open(nextStarted(SignUpActivity.class));
        // From the prompt, the sign-up screen opens on pager item 5, while the location row below
        // passes startFrom 8 instead.
        assertEquals(5, ((ViewPager) signUp.findViewById(R.id.onboarding_pager)).getCurrentItem());
        AppRun.tap(account.findViewById(R.id.locationFrame));
        // getIntExtra defaults to 0 here, so an intent without startFrom fails the check.
        assertEquals(8, nextStarted(SignUpActivity.class).getIntExtra("startFrom", 0));
        for (int row : new int[]{R.id.recurringFrame, R.id.displayFrame}) {
            AppRun.tap(account.findViewById(row));
            assertEquals(main.getString(R.string.not_logged_in_description), AppRun.dialogMessage());
            // Nothing starts before the dialog is confirmed: the dialog comes first, and sign-up
            // opens only after OK.
            assertNull(shadowOf(main).peekNextStartedActivity());
            AppRun.pressOk();
            assertEquals(8, nextStarted(SignUpActivity.class).getIntExtra("startFrom", 0));
        }
        // Neither row showed display settings for the guest.
        assertNull("no display settings for a guest", shown(main, SettingsFragment.class));
        AppRun.tap(account.findViewById(R.id.helpFrame));
        settle();
        assertNotNull(shown(main, HelpTabsFragment.class));
    }

    @Test
    public void editProfileSavesNamesAndUploadsThePickedAvatar() throws Exception {
        signIn();
        ProfileActivity screen = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        View form = shown(screen, EditProfileFragment.class).getView();
        TextView first = form.findViewById(R.id.first_name), last = form.findViewById(R.id.last_name);
        // The first name comes from the server's demo profile.
        assertEquals("Demo", first.getText().toString());
        // Save stays off until a field differs from the loaded profile.
        assertFalse("nothing changed yet", form.findViewById(R.id.save_button).isEnabled());
        AppRun.tap(form.findViewById(R.id.author_url_icon));
        // The author link is built from the slug stored in AppPrefs.
        assertEquals("https://tours.example/authors/" + AppPrefs.getUserSlug(), shadowOf(screen).getNextStartedActivity().getDataString());
        AppRun.type(screen, R.id.first_name, "Dana");
        AppRun.type(screen, R.id.last_name, "Rivers");

        // the avatar is picked through the image picker and comes back as a file URI
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The PNG bytes are kept so they can be compared with what the server serves back as the
        // avatar.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        File picked = new File(app().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png.toByteArray());
        AppRun.tap(form.findViewById(R.id.image_container));
        // The image container starts a chooser for a result, and the test answers it directly
        // below.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The result carries a file URI for the written PNG, in the same form a picker returns.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // A picked avatar together with the typed names enables Save.
        assertTrue(form.findViewById(R.id.save_button).isEnabled());
        form.findViewById(R.id.save_button).performClick();
        // The screen closes once the save has gone through, so the server checks below see the
        // saved values.
        await("profile saved and screen closed", screen::isFinishing);
        // The server keeps the first and last names joined by a space.
        assertEquals("Dana Rivers", server.profileName(BackendServer.DEMO_EMAIL));
        String avatar = server.avatarUrl(BackendServer.DEMO_EMAIL);
        // The avatar URL the server stored is also the one saved in AppPrefs.
        assertEquals(avatar, AppPrefs.getUserAvatar());
        try (InputStream in = new URL(avatar).openStream()) {
            // A byte-for-byte match means the picked file is uploaded as it is, without being
            // re-encoded.
            assertArrayEquals("the uploaded avatar is the picked image", png.toByteArray(), in.readAllBytes());
        }
        assertEquals("Dana", AppPrefs.getUserFirstName());

        // an empty first name is left out of the request, so the server keeps the old one
        screen = open(ProfileActivity.class, new Intent(app(), ProfileActivity.class));
        form = shown(screen, EditProfileFragment.class).getView();
        ((TextView) form.findViewById(R.id.first_name)).setText("");
        ((TextView) form.findViewById(R.id.last_name)).setText("Stone");
        form.findViewById(R.id.save_button).performClick();
        await("second save", screen::isFinishing);
        // Only the last name changed, and the first name from the earlier save is kept.
        assertEquals("Dana Stone", server.profileName(BackendServer.DEMO_EMAIL));
    }
}
