package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.broadcast.ApiClient;
import app.handler.LoginMessageHandler;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.activity.SignUpActivity;
import me.solledor.android.activity.SplashScreen;
import me.solledor.android.fragment.BaseFragment;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.service.AppService;

/**
 * Runs the app as a device would: the backend replacement on this machine, the services the
 * screens start (AppService does the requests), the main looper's clock, and the activity each
 * screen starts next.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Starts the backend replacement and points the app's base-URL setting at it. */
    public static BackendServer startBackend() {
        BackendServer server = BackendServer.start(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.baseUrl());
        return server;
    }

    public static void stopBackend(BackendServer server) {
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs started AppService requests and moves the main looper's clock until done (at most ~40 s of app time). */
    public static boolean pump(BooleanSupplier done) {
        for (int i = 0; i < 800; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Runs the requests the app has handed to AppService so far (other services are left alone). */
    public static void runServices() {
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            if (service.getComponent() != null
                    && AppService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(AppService.class, service).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the app run for a while (requests, replies, delayed posts). */
    public static void settle() {
        int[] n = {0};
        pump(() -> ++n[0] > 30);
    }

    /** Launches SplashScreen as the launcher does and returns the activity its startup opens. */
    public static Activity startFromSplash() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), SplashScreen.class);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        Activity next = follow();
        splash.pause().stop();
        return next;
    }

    /** Waits for the next activity the app starts and opens it (created, started, resumed, visible). */
    public static Activity follow() {
        Intent[] next = new Intent[1];
        if (!pump(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null)) {
            throw new AssertionError("no activity was started");
        }
        return open(next[0]);
    }

    /** Opens the activity an intent names and lets it settle. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ShadowAlertDialog.reset(); // dialogs of the screens before this one are not its own
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Shows the sign-up screen's sign-in slide (the pager's last page) and returns the activity. */
    public static SignUpActivity toSignInSlide(Activity signUp) {
        ViewPager pager = signUp.findViewById(R.id.onboarding_pager);
        pager.setCurrentItem(5, false);
        settle();
        return (SignUpActivity) signUp;
    }

    /** Types into a text field as the user does: the field says what to type (its hint). */
    public static void type(Activity screen, int field, String text) {
        EditText input = screen.findViewById(field);
        assertTrue("says what to type: " + input, input.getHint() != null && input.getHint().length() > 0);
        input.requestFocus();
        input.setText(text);
    }

    /** The next activity the app started, of the given class (others started on the way are skipped). */
    public static Intent nextStarted(Class<? extends Activity> screen) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Taps a view as the user does: scrolls it into sight, checks that it shows a word or an image
     * and has a size, and touches the screen at its centre, so the tap reaches whatever is shown there.
     */
    public static void tap(View view) {
        assertTrue("on screen: " + view, view.isShown());
        View screen = view.getRootView();
        // A frame drawn, as the device draws one: scrolls that were animating (a pager's page) end.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("has a size a finger can hit: " + view, view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue("shows a word or an image: " + view, showsWordOrImage(view));
        touch(view);
    }

    /** Touches the screen at a view's centre, as a finger does: the touch reaches whatever is shown there. */
    public static void touch(View view) {
        View screen = view.getRootView();
        float[] at = centre(view);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view's centre in its window. */
    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /**
     * Drags a finger from the view's centre by (dx, dy) pixels and holds it there before lifting,
     * so the drag moves what is under it by that much and does not fling on.
     */
    public static void drag(View view, float dx, float dy) {
        assertTrue("on screen: " + view, view.isShown());
        View screen = view.getRootView();
        float[] at = centre(view);
        float x = at[0], y = at[1];
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the view, or a view inside it, shows a text or an image. */
    private static boolean showsWordOrImage(View v) {
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0
                || v instanceof ImageView && ((ImageView) v).getDrawable() != null
                || v instanceof CompoundButton && ((CompoundButton) v).getButtonDrawable() != null
                || v instanceof Checkable && !(v instanceof ViewGroup)) { // a switch that draws itself
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (showsWordOrImage(g.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        settle();
    }

    /** Email sign-in on the sign-in slide: opens the form, types the address and password, presses sign in. */
    public static void signIn(Activity signUp, String email, String password) {
        toSignInSlide(signUp);
        click(signUp, R.id.clear_sign_in_button);
        type(signUp, R.id.sign_in_email_edit_text, email);
        type(signUp, R.id.sign_in_password_edit_text, password);
        click(signUp, R.id.sign_in_button);
    }

    /** The smallest screen LoginMessageHandler serves: it keeps the replies to the last request. */
    public static class Requests extends BaseFragment {
        public final List<Object> bound = new CopyOnWriteArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            presenter = new LoginMessageHandler(this, getSession());
        }

        @Override
        public void loadData() {
        }

        @Override
        public void bindData(Object object) {
            bound.add(object);
        }

        /** Hands the request to the app (as a screen does) and returns its reply. */
        public Object request(int code, Bundle data) {
            bound.clear();
            presenter.deliver(code, data);
            assertTrue("reply to request " + code, pump(() -> !bound.isEmpty()));
            return bound.get(0);
        }
    }

    /** Adds a Requests screen to the activity. */
    public static Requests requests(FragmentActivity host) {
        Requests screen = new Requests();
        host.getSupportFragmentManager().beginTransaction().add(screen, "requests").commitNow();
        return screen;
    }

    /** Signs the demo user in with email and password (request 109), keeping the tokens as the sign-in screen does. */
    public static LoginResult2 signInDemo(Requests screen) {
        Bundle b = new Bundle();
        b.putString("email", BackendServer.DEMO_EMAIL);
        b.putString("password", BackendServer.DEMO_PASSWORD);
        Object reply = screen.request(109, b);
        assertTrue("signed in: " + reply, reply instanceof LoginResult2);
        LoginResult2 login = (LoginResult2) reply;
        AppPrefs.markFirstTimeDone();
        AppPrefs.setUserName(login.getEmail());
        AppPrefs.setToken(login.getAccessToken());
        AppPrefs.setUserId(login.getUserId());
        AppPrefs.setRefreshToken(login.getRefreshToken());
        return login;
    }

    /** The dialog on screen (the latest one shown), or null. */
    public static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogMessage() {
        AlertDialog d = dialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Presses the dialog's OK button. */
    public static void pressOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Texts shown in the view tree (visible views only), in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
