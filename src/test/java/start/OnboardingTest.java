/*
 * Drives the onboarding pager of the SignUpActivity that SplashScreen opens on a first run, with
 * one backend replacement shared by the class. One test opens the language sheet from the language
 * picker, clicks the row that shows "Deutsch" and confirms, then checks both the stored language
 * code and the JVM's default locale. The other test pages forward with the next button until the
 * location slide holds the pager and asks for fine location. It then grants that permission itself
 * and taps through the consent buttons, checking the consent library's state and that the activity
 * finishes.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.iubenda.iab.IubendaCMP;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import app.onboarding.LanguageDialogFragment;
import app.onboarding.SignUpLanguageFragment;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.R;

/** The onboarding slides of SignUpActivity, reached from SplashScreen on a first run. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Set once before the first test and stopped after the last, so every test's startup reaches
     * the same server through the base-URL property that AppRun.startBackend sets.
     */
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
     * Returns the first fragment of the given type that the activity's fragment manager holds, and
     * fails with the type's name instead of returning null, so a page that is not shown stops the
     * test here.
     */
    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void languagePickSetsTheAppLanguage() {
        FragmentActivity s = (FragmentActivity) AppRun.startFromSplash();
        AppRun.click(s, R.id.languagePicker);
        SignUpLanguageFragment page = fragment(s, SignUpLanguageFragment.class);
        // The sheet is taken as the language page's first child fragment; the cast to
        // DialogFragment comes before the type check on the next line.
        DialogFragment sheet = (DialogFragment) page.getChildFragmentManager().getFragments().get(0);
        assertTrue(sheet instanceof LanguageDialogFragment);
        RecyclerView rows = sheet.getDialog().findViewById(R.id.recyclerView);
        // A RecyclerView adds its row views only once it is measured and laid out; the 1000 by
        // 2000 box gives rows room to be bound, so getChildCount is above zero.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The row is matched by the name it shows; if no bound row shows "Deutsch", nothing is
            // clicked and the two language checks below fail.
            if ("Deutsch".equals(((TextView) row.findViewById(R.id.nameText)).getText().toString())) {
                row.performClick();
            }
        }
        sheet.getDialog().findViewById(R.id.confirmButton).performClick();
        AppRun.settle();
        assertEquals("de", AppPrefs.getUserLanguageCode());
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void slidesPageOnAskingForLocationOnItsSlideThenConsentIsRecorded() {
        Activity s = AppRun.startFromSplash();
        ViewPager pager = s.findViewById(R.id.onboarding_pager);
        // Each tap of next moves one page, so after taps one to four the pager stands on page 4,
        // the location slide.
        for (int page = 1; page <= 4; page++) {
            AppRun.click(s, R.id.next_btn);
            assertEquals(page, pager.getCurrentItem());
        }
        // The fifth tap on the location slide does not page on; instead it requests
        // ACCESS_FINE_LOCATION, which the next line reads from the activity's shadow.
        AppRun.click(s, R.id.next_btn);
        assertEquals("the location slide asks first", 4, pager.getCurrentItem());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer the request by itself, so the test grants the permission on
        // the application and calls the result callback directly with a granted result.
        shadowOf(s.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        s.onRequestPermissionsResult(12, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppRun.settle();
        assertEquals("then pages on to sign-in", 5, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.next_btn).getVisibility());

        assertFalse(IubendaCMP.isConsentGiven());
        // AppRun.tap checks that each button is shown, has a size and shows a text or an image
        // before touching its centre, so a button hidden behind the slide would fail here.
        AppRun.tap(s.findViewById(R.id.consent_ok));
        AppRun.tap(s.findViewById(R.id.consent_accept));
        assertTrue(IubendaCMP.isConsentGiven());
        assertTrue("accepting closes the sign-up screen", s.isFinishing());
    }
}
