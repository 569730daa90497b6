package me.solledor.android.browse;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import adapters.HomeFragment;
import app.map.routes.RouteFragment;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.activity.MainActivity;
import me.solledor.android.model.LoginResult2;

/** Shared by the browsing tests: the backend replacement, the request pump, signing in, MainActivity. */
final class Browse {
    static BackendServer server;

    private Browse() {
    }

    /** Runs every request the app hands to AppService and the replies on the main looper until done (30 s at most). */
    static void pumpUntil(String what, BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            start.AppRun.runServices();
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the requests in flight finish (for outcomes that are an absence). */
    static void settle() {
        long end = System.currentTimeMillis() + 600;
        pumpUntil("settle", () -> System.currentTimeMillis() > end);
    }

    /** Signs the demo user in through LoginMessageHandler and AppService, keeps the tokens as the sign-in screen does, then opens MainActivity on a device standing in Amsterdam. */
    static MainActivity signInAndOpenMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        start.AppRun.Requests signIn = start.AppRun.requests(main);
        // The signed-out screen's own requests are dropped: their 401s would make the app's
        // TokenAuthenticator sign out (and clear the tokens stored below) at a random moment.
        while (shadowOf(start.AppRun.app()).getNextStartedService() != null) {
        }
        LoginResult2 login = start.AppRun.signInDemo(signIn);
        SolleDorApp.getInstance().getAppState().setCurrentUsername(login.getEmail());
        SolleDorApp.getInstance().getAppState().setCurrentToken(login.getAccessToken());
        SolleDorApp.getInstance().getAppState().setCurrentUserId(login.getUserId());
        android.location.Location here = new android.location.Location("test");
        here.setLatitude(52.37);
        here.setLongitude(4.89);
        AppPrefs.saveLastLocation(here);
        SolleDorApp.getInstance().getAppState().setLastKnownLocation(here);
        main.finish();
        MainActivity signedIn = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(signedIn);
        return signedIn;
    }

    /**
     * Every text shown under a view (laid out large first, so lists bind their rows); a view on
     * screen is then laid out again where it was shown, where a finger touches it.
     */
    static String texts(android.view.View root) {
        int left = root.getLeft(), top = root.getTop(), right = root.getRight(), bottom = root.getBottom();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, Math.max(root.getMeasuredHeight(), 1920));
        StringBuilder out = new StringBuilder();
        collect(root, out);
        if (root.isAttachedToWindow() && right > left) {
            root.measure(android.view.View.MeasureSpec.makeMeasureSpec(right - left, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(bottom - top, android.view.View.MeasureSpec.EXACTLY));
            root.layout(left, top, right, bottom);
        }
        return out.toString();
    }

    private static void collect(android.view.View v, StringBuilder out) {
        if (v instanceof android.widget.TextView && v.getVisibility() == android.view.View.VISIBLE) {
            out.append(((android.widget.TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Clicks the first shown text equal to the given one (or the nearest clickable view holding it). */
    static void click(android.view.View root, String text) {
        texts(root);
        android.view.View v = find(root, text);
        assertNotNull("on screen: " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) {
            v = (android.view.View) v.getParent();
        }
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static android.view.View find(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Touches the screen where the map, as it is laid out on screen, shows the given place (as a
     * finger does); the place must lie inside the map view.
     */
    static void tapPin(com.mapbox.maps.MapView map, double lat, double lng) {
        com.mapbox.maps.ScreenCoordinate p = map.getMapboxMap().pixelForCoordinate(com.mapbox.geojson.Point.fromLngLat(lng, lat));
        assertTrue("inside the " + map.getWidth() + "x" + map.getHeight() + " map: " + p.getX() + ", " + p.getY(), map.isShown()
                && p.getX() >= 0 && p.getX() < map.getWidth() && p.getY() >= 0 && p.getY() < map.getHeight());
        int[] at = new int[2];
        map.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            map.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, at[0] + (float) p.getX(), at[1] + (float) p.getY(), 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the named city on the explore tab and returns the city's tour list once it shows. */
    static RouteFragment openCity(MainActivity main, String city) {
        android.view.View home = shown(main, HomeFragment.class).getView();
        pumpUntil("cities", () -> texts(home).contains(city));
        click(home.findViewById(R.id.nearest_city_list), city);
        pumpUntil("city list", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RouteFragment);
        return shown(main, RouteFragment.class);
    }

    /** The fragment now shown in MainActivity's content frame. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue("shown: " + f, type.isInstance(f));
        return (T) f;
    }
}
