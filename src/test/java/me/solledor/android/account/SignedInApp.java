package me.solledor.android.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.AppRun.app;
import static start.AppRun.nextStarted;
import static start.AppRun.runServices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import app.util.AppPrefs;
import me.solledor.android.activity.AppBaseActivity;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.activity.SplashScreen;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.UserProfile;
import start.AppRun;

/**
 * The account tests' shared steps: the backend replacement, the app's request services run as the
 * system would run them, bounded waits, and a user signed in through the app's own request path.
 */
final class SignedInApp {
    private SignedInApp() {
    }

    /** Runs the requests and the main looper (and its clock) until the condition holds. */
    static void await(String what, BooleanSupplier done) {
        assertTrue(what, AppRun.pump(done));
    }

    static void settle() {
        runServices();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Signs the demo user in with email and password (request 109) and loads the profile (121),
     * keeping both as the app's start screen keeps them.
     */
    static void signIn() {
        AppBaseActivity host = Robolectric.buildActivity(AppBaseActivity.class).setup().get();
        AppRun.Requests screen = AppRun.requests(host);
        LoginResult2 login = AppRun.signInDemo(screen);
        Bundle id = new Bundle();
        id.putString("id", login.getUserId());
        UserProfile profile = (UserProfile) screen.request(121, id);
        AppPrefs.setUserFirstName(profile.getName());
        AppPrefs.setUserLastName(profile.getLastName());
        AppPrefs.setUserAvatar(profile.getAvatarUrl());
        AppPrefs.setUserSlug(profile.getSlug());
        host.finish();
    }

    /** The signed-in user's profile as the server now keeps it, read through the same request path (121). */
    static UserProfile profile() {
        AppBaseActivity host = Robolectric.buildActivity(AppBaseActivity.class).setup().get();
        AppRun.Requests screen = AppRun.requests(host);
        Bundle id = new Bundle();
        id.putString("id", AppPrefs.getUserId());
        UserProfile profile = (UserProfile) screen.request(121, id);
        host.finish();
        return profile;
    }

    /** The row at a list position, scrolled into view and laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first row whose text view (by id) shows the text. */
    static View rowWithText(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            View label = row.findViewById(textId);
            if (label instanceof TextView && text.contentEquals(((TextView) label).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A finger's tap on the screen where the view lies: whatever is on top there gets it. */
    static void tapOver(View under) {
        int[] at = new int[2];
        under.getLocationInWindow(at);
        float x = at[0] + under.getWidth() / 2f, y = at[1] + under.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        under.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        under.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** The start screen, run until it hands over to the main screen, which is then opened. */
    static MainActivity mainFromSplash() {
        open(SplashScreen.class, new Intent(app(), SplashScreen.class));
        Intent[] next = new Intent[1];
        await("the start screen leads to the main screen", () -> next[0] != null || (next[0] = nextStarted(MainActivity.class)) != null);
        return open(MainActivity.class, next[0]);
    }

    static <T extends Activity> T openNext(Class<T> screen) {
        Intent intent = nextStarted(screen);
        assertNotNull(screen.getSimpleName() + " was started", intent);
        return open(screen, intent);
    }

    /** The fragment of that type whose view is up, searched through the child fragments too. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        return shown(activity.getSupportFragmentManager(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return (T) f;
            }
            T child = f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
