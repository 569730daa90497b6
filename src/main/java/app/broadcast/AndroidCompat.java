package app.broadcast;

import android.os.Build;

/**
 * Guards the notification-channel set-up of the foreground services. Each call fails when the
 * platform has no notification channels, so the caller's try block skips the channel code and
 * goes on to its finally.
 */
public final class AndroidCompat {

    private AndroidCompat() {
    }

    public static void ensureChannelSupport() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("notification channels need API 26, have " + Build.VERSION.SDK_INT);
        }
    }

    public static void prepareNotificationChannel() {
        ensureChannelSupport();
    }

    public static void init() {
        ensureChannelSupport();
    }
}
