/*
 * Starts the backend replacement and stops it in a finally block, so the base-URL property is
 * cleared even when sign-in or the screenshot fails. Its fixed screen qualifiers make the printed
 * layout and the screenshot the same size on every machine. With start.user set, a first start
 * reaches the sign-in slide and signs in, and the app's stored sign-in then shapes the second
 * start, which is the screen printed. That screen's visible texts and any showing dialog are
 * printed through AppRun.texts and AppRun.dialogMessage.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;
import me.solledor.android.activity.MainActivity;

/**
 * The README's start command (not a test: its name does not end in Test). Starts the backend
 * replacement, launches SplashScreen as the launcher does, lets its startup run, follows the
 * activity it starts, prints that screen and, where native graphics run, saves a screenshot to
 * target/start/<Activity>.png. -Dstart.user=email:password first signs that user in on the
 * sign-in slide, then starts the app again as that signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = AppRun.startBackend();
        try {
            System.out.println("backend replacement: " + server.baseUrl());
            // The empty default skips the sign-in start.
            String user = System.getProperty("start.user", "");
            if (!user.isEmpty()) {
                // Split at the first colon, so the password may itself contain colons but the
                // email may not.
                int colon = user.indexOf(':');
                Activity first = AppRun.startFromSplash();
                // Only the part before the colon, the email, is printed.
                System.out.println("first start: " + first.getClass().getSimpleName() + "; signing in " + user.substring(0, colon));
                AppRun.signIn(first, user.substring(0, colon), user.substring(colon + 1));
                Activity signedIn = AppRun.follow();
                if (!(signedIn instanceof MainActivity)) {
                    // The dialog message, or "null" if none is showing, is added because a failed
                    // sign-in usually leaves its reason in a dialog.
                    throw new AssertionError("sign-in did not reach MainActivity: " + signedIn.getClass().getSimpleName()
                            + " " + AppRun.dialogMessage());
                }
            }
            Activity screen = AppRun.startFromSplash();
            View root = screen.getWindow().getDecorView();
            String name = screen.getClass().getSimpleName();
            // The page number is printed only when the intent carries pageNumber, so the -1
            // default is never shown.
            System.out.println("screen: " + screen.getClass().getName()
                    + (screen.getIntent().hasExtra("pageNumber") ? " (page " + screen.getIntent().getIntExtra("pageNumber", -1) + ")" : ""));
            for (String text : AppRun.texts(root)) {
                System.out.println("  text: " + text);
            }
            if (AppRun.dialogMessage() != null) {
                System.out.println("  dialog: " + AppRun.dialogMessage());
            }
            screenshot(root, name);
        } finally {
            AppRun.stopBackend(server);
        }
    }

    private static void screenshot(View root, String name) throws Exception {
        // Compared without regard to case; with the property unset the check fails and "null" is
        // printed as the mode.
        if (!"NATIVE".equalsIgnoreCase(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("screenshot skipped: native graphics do not run here (robolectric.graphicsMode="
                    + System.getProperty("robolectric.graphicsMode") + ", " + System.getProperty("os.arch") + ")");
            return;
        }
        // Sized to the laid-out decor view; at 360 by 640 dp and xhdpi (2 pixels per dp), a decor
        // view filling the screen gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory and named by the activity's simple class name, so a
        // later run overwrites the file for the same screen.
        File out = new File("target/start/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
