package me.solledor.android.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.broadcast.ApiClient;
import app.util.AppPrefs;
import backend.BackendServer;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.LoginResult2;
import me.solledor.android.model.SessionState;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;
import me.solledor.android.service.AppService;

/** Shared steps of the play and end-of-tour runs: sign-in, the served tour, started requests, waits. */
public final class TourRun {
    private TourRun() {
    }

    /**
     * Android hands a service a copy of the intent it was started with; the players reuse one
     * intent object and change its action between starts, so the recorded starts are copies too.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class CopiedServiceIntents extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            return super.startService(new Intent(service));
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            return super.startForegroundService(new Intent(service));
        }
    }

    /** Signs the demo user in as the sign-in screen leaves it: token and user name in AppPrefs. */
    static void signIn() throws Exception {
        Map<String, String> body = new HashMap<>();
        body.put("email", BackendServer.DEMO_EMAIL);
        body.put("password", BackendServer.DEMO_PASSWORD);
        LoginResult2 login = ApiClient.AuthService.sendLoginRequest(body).execute().body();
        assertNotNull(login);
        AppPrefs.setToken(login.getAccessToken());
        AppPrefs.setRefreshToken(login.getRefreshToken());
        AppPrefs.setUserName(login.getEmail());
    }

    /** Makes the served tour current, as its detail screen does before opening a player. */
    public static Tour current(String tourId) throws Exception {
        Tour tour = ApiClient.api.getRouteDetail(tourId, "en").execute().body();
        assertNotNull("tour " + tourId, tour);
        running.clear();
        SessionState session = SolleDorApp.getInstance().getAppState();
        session.setCurrentRoute(tour);
        session.setMonitoredRoute(tour);
        session.setCurrentLocation(tour.getLocations().isEmpty() ? null : tour.getLocations().get(0));
        return tour;
    }

    /** The device's location settings: high accuracy, with or without the app's permission. */
    static void deviceLocation(boolean permitted) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.provider.Settings.Secure.putInt(app.getContentResolver(),
                android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        String[] perms = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
        if (permitted) shadowOf(app).grantPermissions(perms);
        else shadowOf(app).denyPermissions(perms);
    }

    static Location fix(double lat, double lng) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The long-lived services the screens started, one instance each, as Android keeps them. */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /**
     * Hands every intent the screens started to its service: each AppService request on a fresh
     * one, the players' commands to the one running instance. Then lets the replies come in.
     */
    @SuppressWarnings("unchecked")
    static int runRequests() throws InterruptedException {
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                if (type == AppService.class) {
                    Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
                } else {
                    ServiceController<? extends Service> c = running.get(name);
                    if (c == null) running.put(name, c = Robolectric.buildService(type, intent).create());
                    c.withIntent(intent).startCommand(0, 1);
                }
                n++;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        settle();
        return n;
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T running(Class<T> type) {
        ServiceController<? extends Service> c = running.get(type.getName());
        return c == null ? null : (T) c.get();
    }

    /**
     * Saves the tour as fully downloaded with its stops' images in its download folder, as a
     * finished download leaves it, and makes the saved tour current.
     */
    static Tour downloaded(Tour tour) throws Exception {
        app.util.TourRepository.saveFullRoute(tour);
        String dir = app.util.FileUtils2.getDownloadDir(RuntimeEnvironment.getApplication(), tour.getId());
        new java.io.File(dir).mkdirs();
        for (TourLocation stop : tour.getLocations()) {
            for (me.solledor.android.model.TourImage image : stop.getImages()) {
                fetch(image.getUrl(), dir + app.util.FileUtils2.buildFileName(image.getId(), image.getUrl()));
            }
        }
        for (me.solledor.android.model.Object3D object : tour.get3DObjects()) { // 3D objects and 360 videos: named with the tour's id
            fetch(object.getUrl(), dir + app.util.FileUtils2.buildFileName(tour.getId(), object.getUrl()));
        }
        Tour saved = app.util.TourRepository.getFullRoute(tour.getId());
        SolleDorApp.getInstance().getAppState().setCurrentRoute(saved);
        SolleDorApp.getInstance().getAppState().setMonitoredRoute(saved);
        return SolleDorApp.getInstance().getAppState().getCurrentRoute();
    }

    private static void fetch(String url, String path) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.nio.file.Files.copy(in, java.nio.file.Paths.get(path), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Gives the media player every clip of the tour (one minute each), as a device can play them. */
    static void clipsPlayable(Tour tour) {
        List<TourLocation> all = new ArrayList<>(tour.getLocations());
        all.addAll(tour.getIndoorLocations());
        if (tour.getMusics() != null) all.addAll(tour.getMusics());
        List<String> urls = new ArrayList<>();
        for (TourLocation l : all) urls.add(l.getClipUrl());
        if (tour.getFarewellAudio() != null) urls.add(tour.getFarewellAudio().getClipUrl());
        if (tour.getLostWarning() != null) urls.add(tour.getLostWarning().getClipUrl());
        for (String url : urls) {
            if (url != null && !url.isEmpty()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
    }

    /** Lets OkHttp replies reach the main looper. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Runs requests until the condition holds (each reply may start the next request). */
    static void requestsUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            runRequests();
        }
        assertTrue(what, done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return (T) f;
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The start-tour screen that the last startFromDetail opened: the player returns to it. */
    static org.robolectric.android.controller.ActivityController<StartTourActivity> startScreen;

    /**
     * Starts the current tour as a user does: the detail's start action opens the start-tour
     * screen, whose start button opens the player. Returns the intent that opens the player.
     */
    static Intent startFromDetail(Class<? extends android.app.Activity> player) throws InterruptedException {
        RouteDetailActivity detail = Robolectric.buildActivity(RouteDetailActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), RouteDetailActivity.class).putExtra("source", "List")).setup().get();
        runRequests();
        start.AppRun.tap(detail.findViewById(me.solledor.android.R.id.poi_detail_action_layout));
        Intent toStart = start.AppRun.nextStarted(StartTourActivity.class);
        assertNotNull("StartTourActivity started", toStart);
        startScreen = Robolectric.buildActivity(StartTourActivity.class, toStart).setup();
        pressStart(startScreen.get());
        Intent toPlayer = start.AppRun.nextStarted(player);
        assertNotNull(player.getSimpleName() + " started", toPlayer);
        return toPlayer;
    }

    /** The start-tour screen's Start tab, and its start button pressed. */
    public static void pressStart(StartTourActivity screen) {
        screen.<androidx.viewpager2.widget.ViewPager2>findViewById(me.solledor.android.R.id.main_viewpager).setCurrentItem(1, false);
        showPanel(screen);
        start.AppRun.tap(page(screen, app.route.RouteStartFragment.class).getView().findViewById(me.solledor.android.R.id.btn_start));
        start.AppRun.settle();
    }

    /** The start-tour screen's panel (the Music and Start pages) opened by a tap on its handle, unless it is open already. */
    static void showPanel(StartTourActivity screen) {
        com.sothree.slidinguppanel.SlidingUpPanelLayout panel = screen.findViewById(me.solledor.android.R.id.sliding_panel);
        if (panel.getPanelState() != com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.EXPANDED) {
            start.AppRun.tap(screen.findViewById(me.solledor.android.R.id.collapse_button));
            start.AppRun.settle(); // the panel slides up
        }
    }

    static <T extends Service> T runService(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
