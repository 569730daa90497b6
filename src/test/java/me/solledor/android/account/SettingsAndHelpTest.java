/*
 * Drives the signed-in app under Robolectric against one local backend, started in @BeforeClass
 * and stopped in @AfterClass, so every test in the class talks to the same server instance. The
 * tests cover the display settings, the help and contact tabs, the playback switches, the
 * notification preferences, the home newsletter card and the create tab. Each test signs in
 * through the SignedInApp helpers, opens screens and taps views, then waits in one of two ways:
 * settle runs services and a fixed slice of looper time, while await polls until a condition holds
 * and fails if it never does. Results are checked on both sides: AppPrefs for the device, and
 * profile() (request 121) or server.events(...) for the server.
 */
package me.solledor.android.account;

import static me.solledor.android.account.SignedInApp.*;
import static start.AppRun.nextStarted;
import static start.AppRun.app;
import static start.AppRun.tap;
import static start.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.material.tabs.TabLayout;
import com.suke.widget.SwitchButton;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import adapters.HomeFragment;
import app.broadcast.ApiClient;
import app.settings.AboutFragment;
import app.settings.AccountFragment;
import app.settings.FaqFragment;
import app.settings.HelpTabsFragment;
import app.settings.LanguageFragment;
import app.settings.SettingsFragment;
import app.settings.SettingsFragment2;
import app.util.AppPrefs;
import backend.BackendServer;
import fragments2.ChecklistFragment;
import fragments2.ExploreListFragment;
import fragments2.MapmakerFragment;
import me.solledor.android.R;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SplashScreen;
import me.solledor.android.activity.notification.NotificationActivity;
import me.solledor.android.activity.settings.PlaybackOptionsActivity;
import me.solledor.android.model.event.SettingToggleEvent;
import notifications.NotificationDialog;
import push.settings.PushSettings;

/** Settings, playback options, notification settings, help and the create tab, with the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {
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
     * Signs in, runs the splash screen until the main screen opens, then switches to the settings
     * tab. The settle matters because shown() returns null for a fragment that has no view yet,
     * and callers dereference its result at once.
     */
    private static MainActivity accountTab() {
        signIn();
        MainActivity main = mainFromSplash();
        tap(main.findViewById(R.id.tab_settings));
        settle();
        return main;
    }

    @Test
    public void displaySettingsStoreUnitAndLanguageAndSendThemToTheServer() {
        MainActivity main = accountTab();
        // The display frame opens SettingsFragment, which holds the unit buttons, the language
        // list and an OK button that sends both values.
        tap(shown(main, AccountFragment.class).getView().findViewById(R.id.displayFrame));
        settle();
        View screen = shown(main, SettingsFragment.class).getView();
        screen.findViewById(R.id.mileButton).performClick();
        // rowWithText scrolls through every row, so the language list only has to contain a
        // "Deutsch" row somewhere; if none exists it throws an AssertionError.
        rowWithText(screen.findViewById(R.id.languageList), R.id.nameText, "Deutsch").performClick();
        screen.findViewById(R.id.okButton).performClick();
        // The app restarts only after the server accepts the settings. Finishing is therefore the
        // signal to check local prefs, then the server's profile, then the relaunch intent that
        // nextStarted returns.
        await("the app restarts once the server has the settings", main::isFinishing);
        assertEquals("miles", AppPrefs.getUnit());
        assertEquals("de", AppPrefs.getUserLanguageCode());
        assertEquals("miles", profile().getMetric());
        assertEquals("de", profile().getLanguage().getCode());
        assertNotNull("relaunched", nextStarted(SplashScreen.class));
    }

    @Test
    public void helpTabsExpandFaqAnswersAndTheContactTabSavesUnitAndLanguage() {
        // Starting from km makes the later tap on radioMiles a real change, so the "miles"
        // assertion cannot pass on a value an earlier test left in the prefs.
        AppPrefs.setUnit("km");
        MainActivity main = accountTab();
        tap(shown(main, AccountFragment.class).getView().findViewById(R.id.helpFrame));
        settle();
        assertTrue("help hides the tabs under it", shown(main, HelpTabsFragment.class).getView().isOpaque());
        View faq = shown(main, FaqFragment.class).getView();
        // Each pair is a question header and its ExpandableLinearLayout answer; a tap on the
        // header toggles its answer.
        int[][] items = {{R.id.faq_header_1, R.id.faq_answer_1}, {R.id.faq_header_2, R.id.faq_answer_2}, {R.id.faq_header_3, R.id.faq_answer_3},
                {R.id.faq_header_4, R.id.faq_answer_4}, {R.id.faq_header_5, R.id.faq_answer_5}, {R.id.faq_header_6, R.id.faq_answer_6},
                {R.id.faq_header_7, R.id.faq_answer_7}};
        for (int[] item : items) {
            View header = faq.findViewById(item[0]);
            ExpandableLinearLayout answer = faq.findViewById(item[1]);
            // texts(header) must yield exactly one string, the question itself.
            assertEquals("a question", 1, texts(header).size());
            tap(header);
            settle(); // the answer opens
            assertTrue(answer.isExpanded());
            assertEquals("its answer", 1, texts(answer).size());
        }
        // with every answer open the FAQ scrolls: the last question was reached above; closed from the last up to the first
        for (int i = items.length - 1; i >= 0; i--) {
            tap(faq.findViewById(items[i][0]));
            settle();
            assertFalse(((ExpandableLinearLayout) faq.findViewById(items[i][1])).isExpanded());
        }

        // The contact page is looked up before its tab is selected. Because shown() needs a
        // non-null view, this page must already be created while the FAQ tab is current.
        View contact = shown(main, SettingsFragment2.class).getView();
        tap(((TabLayout) shown(main, HelpTabsFragment.class).getView().findViewById(R.id.tabs)).getTabAt(1).view);
        tap(contact.findViewById(R.id.radioMiles));
        settle();
        assertEquals("miles", AppPrefs.getUnit());
        // The unit is saved locally at once, but the server update is asynchronous, so the server
        // side is polled rather than asserted right after settle.
        await("the unit reaches the server", () -> "miles".equals(profile().getMetric()));

        assertEquals(main.getString(R.string.about), ((TextView) contact.findViewById(R.id.help)).getText().toString());
        tap(contact.findViewById(R.id.help));
        settle();
        assertTrue(shown(main, AboutFragment.class).getView().isOpaque());
        // tapOver sends a real touch at the radio's centre through the root view, so whatever lies
        // on top receives it. With the about screen covering the contact tab, the unit must stay
        // miles; performClick would skip that hit test.
        tapOver(contact.findViewById(R.id.radioKm));
        assertEquals("the contact tab under the about screen gets no tap", "miles", AppPrefs.getUnit());
        // performClick calls the listener directly, so the user entry opens the language screen
        // even with the about screen on top.
        contact.findViewById(R.id.user).performClick();
        settle();
        View languages = shown(main, LanguageFragment.class).getView();
        // The click goes to the topic_name view itself, not the row, because that text view
        // carries the listener the test relies on.
        rowWithText(languages.findViewById(R.id.language_list), R.id.topic_name, "Français").findViewById(R.id.topic_name).performClick();
        await("the app restarts in the new language once the server has it", main::isFinishing);
        assertEquals("fr", profile().getLanguage().getCode());
        assertEquals("fr", AppPrefs.getUserLanguageCode());
    }

    /**
     * Records each SettingToggleEvent's enable flag in arrival order. The copy-on-write list lets
     * a post from any thread be added while the test reads it.
     */
    public static class Toggles {
        final List<Boolean> posted = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(SettingToggleEvent event) {
            posted.add(event.isEnable());
        }
    }

    @Test
    public void playbackOptionsAreKeptAndBackgroundMusicIsPosted() {
        // Autolock and background play start false, so one click each must turn them on. Lost
        // warning and pause chime are not reset; their starting values are read after the screen
        // opens and the inverse is expected.
        AppPrefs.setAutolock(false);
        AppPrefs.setMusicBackground(false);
        Toggles toggles = new Toggles();
        ApiClient.eventBus.register(toggles);
        try {
            PlaybackOptionsActivity screen = open(PlaybackOptionsActivity.class, PlaybackOptionsActivity.createIntent(app(), "Settings"));
            boolean lost = AppPrefs.isLostWarningEnabled(), chime = AppPrefs.isPauseChime();
            for (int id : new int[]{R.id.switch_autolock, R.id.switch_lostwarning, R.id.switch_pausechime, R.id.switch_backgroundplay}) {
                screen.findViewById(id).performClick();
            }
            assertTrue(AppPrefs.isAutolock());
            assertEquals(!lost, AppPrefs.isLostWarningEnabled());
            assertEquals(!chime, AppPrefs.isPauseChime());
            assertTrue(AppPrefs.isMusicBackground());
            // Four switches are clicked but exactly one event is expected: only background play
            // posts, with true.
            assertEquals(List.of(true), toggles.posted);

            // A second screen opened from "Player" must show the stored value. Clicking it again
            // posts false, giving [true, false].
            PlaybackOptionsActivity again = open(PlaybackOptionsActivity.class, PlaybackOptionsActivity.createIntent(app(), "Player"));
            assertTrue("kept", ((CompoundButton) again.findViewById(R.id.switch_backgroundplay)).isChecked());
            again.findViewById(R.id.switch_backgroundplay).performClick();
            assertEquals(List.of(true, false), toggles.posted);
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving this subscriber on
            // the shared static bus for later tests.
            ApiClient.eventBus.unregister(toggles);
        }
    }

    /**
     * Waits for 9 adapter items. In the notification test, names() later finds 6 rows with a
     * tv_name, so the other 3 rows carry no name, such as group headers.
     */
    private static NotificationActivity notificationScreen() {
        NotificationActivity screen = open(NotificationActivity.class, new Intent(app(), NotificationActivity.class).putExtra("source", "Settings"));
        RecyclerView list = screen.findViewById(R.id.notification_list);
        await("the server's notification groups are listed", () -> list.getAdapter().getItemCount() == 9);
        return screen;
    }

    /**
     * Opens the edit sheet of the named row, checks that it describes that notification, and turns
     * its push switch off. Precondition: push is on. emailRow says whether the sheet should offer
     * an email label and the notify or sound switch, which an app-only notification lacks.
     */
    private static void flipPush(NotificationActivity screen, String name, boolean emailRow) {
        TextView edit = rowWithText(screen.findViewById(R.id.notification_list), R.id.tv_name, name).findViewById(R.id.tv_edit);
        assertEquals(screen.getString(R.string.notification_edit), edit.getText().toString());
        tap(edit);
        settle();
        View sheet = shown(screen, NotificationDialog.class).getView();
        assertEquals(List.of(name), texts(sheet.findViewById(R.id.summary_text)));
        assertEquals(1, texts(sheet.findViewById(R.id.title_text)).size()); // what it tells
        List<String> words = texts(sheet); // each shown switch has its row's label; an app-only notification has no email row
        String app = screen.getString(R.string.notification_preference_app), email = screen.getString(R.string.notification_preference_email);
        // Passing the collected words as the message shows every text on the sheet when the check
        // fails.
        assertTrue(words.toString(), words.contains(app) && words.contains(email) == emailRow);
        assertEquals(emailRow, sheet.findViewById(R.id.notify_switch).isShown() || sheet.findViewById(R.id.sound_switch).isShown());
        SwitchButton push = sheet.findViewById(R.id.vibrate_switch);
        assertTrue("push is on before", push.isChecked());
        // The settle lets the switch finish animating before its checked state is read.
        tap(push); // it animates to the new state
        settle();
        assertFalse(push.isChecked());
        tap(sheet.findViewById(R.id.first_button)); // the close icon
        settle();
        assertNull("the sheet is closed", shown(screen, NotificationDialog.class));
    }

    /** The notification names the list shows, in order. */
    private static List<String> names(RecyclerView list) {
        // Rows without a tv_name, such as group headers, are skipped. Because row() scrolls each
        // position into view, rows off screen are read too.
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView name = row(list, i).findViewById(R.id.tv_name);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    @Test
    public void notificationSettingsAreReadFromAndSavedToTheServer() {
        signIn();
        NotificationActivity screen = notificationScreen();
        // a group collapses and expands its own rows
        RecyclerView list = screen.findViewById(R.id.notification_list);
        List<String> all = names(list);
        assertEquals(List.of(screen.getString(R.string.notification_directions), screen.getString(R.string.notification_lost),
                screen.getString(R.string.notification_battery), "New tours", "Replies", "Newsletter"), all);
        // Tapping the "News" group hides its rows, so the names list drops from 6 to the first 5,
        // losing "Newsletter". A second tap restores all 6.
        rowWithText(list, R.id.tv_group_name, "News").performClick();
        settle();
        assertEquals(all.subList(0, 5), names(list));
        rowWithText(list, R.id.tv_group_name, "News").performClick();
        settle();
        assertEquals(all, names(list));
        flipPush(screen, "Replies", true);
        // The lost notification is app-only, so its sheet has no email row, and its setting lands
        // in the local PushSettings checked just below.
        flipPush(screen, screen.getString(R.string.notification_lost), false);
        assertFalse("the app's own setting is kept locally", new PushSettings(app()).isPushLost());
        String off = screen.getString(R.string.notification_preference_no);
        // Each poll opens a fresh notification screen, so the "Replies" row shows what the server
        // returned rather than the state of the edited sheet. It passes once the push state reads
        // the "no" preference string.
        await("the server keeps the switched-off push", () -> {
            View row = rowWithText(notificationScreen().findViewById(R.id.notification_list), R.id.tv_name, "Replies");
            return off.contentEquals(((TextView) row.findViewById(R.id.tv_push_state)).getText());
        });

        // a sheet open when the screen is rebuilt (a rotation) closes, and the screen stays
        ActivityController<NotificationActivity> rotated = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app(), NotificationActivity.class).putExtra("source", "Settings")).setup();
        RecyclerView rows = rotated.get().findViewById(R.id.notification_list);
        await("the groups are listed", () -> rows.getAdapter().getItemCount() == 9);
        tap(rowWithText(rows, R.id.tv_name, "Replies").findViewById(R.id.tv_edit));
        settle();
        assertNotNull(shown(rotated.get(), NotificationDialog.class));
        // recreate rebuilds the activity as a configuration change does. The open sheet must be
        // gone afterwards while the screen itself stays up.
        rotated.recreate();
        settle();
        assertNull(shown(rotated.get(), NotificationDialog.class));
        assertFalse(rotated.get().isFinishing());
    }

    @Test
    public void homeNewsletterCardSubscribesThroughTheServer() {
        signIn();
        MainActivity main = mainFromSplash();
        RecyclerView adverts = shown(main, HomeFragment.class).getView().findViewById(R.id.advert_list);
        await("the promo cards are listed", () -> adverts.getAdapter() != null && adverts.getAdapter().getItemCount() > 0);
        start.AppRun.settle(); // the card's newsletter status lands (it fills the field) before the user types
        View card = null;
        // Stops at the first row that has an email field, which marks the newsletter card among
        // the promo cards.
        for (int i = 0; card == null && i < adverts.getAdapter().getItemCount(); i++) {
            View row = row(adverts, i);
            card = row.findViewById(R.id.edt_username) != null ? row : null;
        }
        assertEquals(main.getString(R.string.newsletter_title), texts(card).get(0));
        assertEquals(main.getString(R.string.newsletter_email_hint), ((TextView) card.findViewById(R.id.edt_username)).getHint().toString());
        ((TextView) card.findViewById(R.id.edt_username)).setText("news@guide.example");
        tap(card.findViewById(2131362682)); // the card's submit area: "Subscribe"
        // Each subscription the backend receives is recorded under "newsletter", and the recorded
        // entry must end with the typed address.
        await("the server keeps the subscription", () -> server.events("newsletter").size() == 1);
        assertTrue(server.events("newsletter").get(0).endsWith("news@guide.example"));
    }

    @Test
    public void createTabEmailsALinkThroughTheServerAndListsItsEntries() {
        // accountTab signs in and opens the main screen; the test then moves from the settings tab
        // to the create tab.
        MainActivity main = accountTab();
        tap(main.findViewById(R.id.tab_mapmaker));
        settle();
        View create = shown(main, MapmakerFragment.class).getView();
        RecyclerView checklist = shown(main, ChecklistFragment.class).getView().findViewById(R.id.list);
        assertEquals(main.getString(R.string.label_today), ((TextView) create.findViewById(R.id.hint)).getText().toString());
        // The checklist has 6 entries. The last one can be scrolled into view, and the first one
        // shows the first checklist label.
        assertEquals(6, checklist.getAdapter().getItemCount());
        assertTrue(row(checklist, 5).isShown() && texts(row(checklist, 0)).contains(main.getString(R.string.label_checklist1)));
        tap(create.findViewById(R.id.button));
        // Waits for both the server's record and the app's dialog. pressOk answers the dialog
        // before the checklist header is tapped, and that tap must produce a second mail.
        await("the server mails a link", () -> server.events("email_link").size() == 1 && start.AppRun.dialog() != null);
        start.AppRun.pressOk();
        tap(shown(main, ChecklistFragment.class).getView().findViewById(R.id.header));
        await("the checklist header mails one too", () -> server.events("email_link").size() == 2 && start.AppRun.dialog() != null);
        start.AppRun.pressOk();
        tap(((TabLayout) create.findViewById(R.id.tabs)).getTabAt(1).view);
        settle();
        RecyclerView explore = shown(main, ExploreListFragment.class).getView().findViewById(R.id.explore_list);
        assertEquals(main.getString(R.string.label_tomorrow), ((TextView) create.findViewById(R.id.hint)).getText().toString());
        assertEquals(6, explore.getAdapter().getItemCount());
        assertTrue(row(explore, 5).isShown() && texts(row(explore, 0)).contains(main.getString(R.string.label_find_a_link)));
        // The first mailed link is recorded starting with the demo user's address, so it went to
        // the signed-in user.
        assertTrue(server.events("email_link").get(0).startsWith(BackendServer.DEMO_EMAIL));
    }
}
