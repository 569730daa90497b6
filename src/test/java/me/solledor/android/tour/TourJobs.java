package me.solledor.android.tour;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.AppRun.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.util.AppPrefs;
import me.solledor.android.R;
import me.solledor.android.activity.LoginActivity;
import start.AppRun;

/** Shared steps of the tour job tests: the backend, sign-in through the login screen, and the loop that runs started services. */
final class TourJobs {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private TourJobs() {
    }

    /**
     * A fresh WorkManager (in-memory database) that runs its work on the calling thread, on a device
     * whose shared storage is mounted, so the download screen's free-space check reads the disk's.
     */
    static void initWorkManager() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WorkManager runs work only in what it takes for the app's main process
        app().getApplicationInfo().processName = Application.getProcessName();
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** Signs in on the login screen, typing into its fields and tapping its button. */
    static void signIn(String email, String password) throws Exception {
        services.clear();
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app(), LoginActivity.class).putExtra("startFrom", 0)).setup().get();
        AppRun.type(login, R.id.email, email);
        AppRun.type(login, R.id.password, password);
        AppRun.tap(login.findViewById(R.id.login_button));
        pumpUntil(() -> !AppPrefs.getToken().isEmpty());
        pumpFor(300);
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the login screen goes on to the home screen: not part of the jobs here
        }
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("view " + id + " shown", view != null);
        view.performClick();
    }

    /** Runs every started service and the main looper until the condition holds (at most 20 s). */
    static void pumpUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            runServices();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Lets what is in flight settle for a while, running services. */
    static void pumpFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        pumpUntil(() -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void runServices() throws Exception {
        Intent stopped;
        while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<?> c = stopped.getComponent() == null ? null : services.remove(stopped.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController c = services.get(name);
            if (c == null || shadowOf((Service) c.get()).isStoppedBySelf()) {
                c = Robolectric.buildService((Class) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        }
    }
}
