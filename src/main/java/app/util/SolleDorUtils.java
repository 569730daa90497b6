package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.browser.customtabs.CustomTabsIntent;

import com.avast.android.dialogs.iface.ISimpleDialogListener;

import java.io.File;
import java.util.List;
import java.util.Locale;

import me.solledor.android.R;
import me.solledor.android.SolleDorApp;
import me.solledor.android.model.MapSettings;
import me.solledor.android.model.Tour;
import me.solledor.android.model.TourLocation;
import timber.log.Timber;

/**
 * Static helpers shared by the screens: network and GPS state, dialogs, formatting of durations
 * and distances, transport labels and icons, sharing, units and sizes.
 */
public class SolleDorUtils {
    private static final String TAG = "SolleDorUtils";

    /** Sign-up screen, named by the manifest; started for a result by startSignUpForResult. */
    private static final String SIGN_UP_ACTIVITY = "me.solledor.android.activity.SignUpActivity";

    // ---------------------------------------------------------------- network, GPS, device

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Also answers isOnline, isNetworkAvailable and isInternetAvailable. */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isInternetAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isNetworkConnectedOrConnecting(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isNetworkConnecting(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getState() == NetworkInfo.State.CONNECTING;
    }

    /** Also answers isGpsEnabled. */
    public static boolean isGpsProviderEnabled(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isGpsEnabled(Context context) {
        return isGpsProviderEnabled(context);
    }

    /** Settings.Secure.LOCATION_MODE, or LOCATION_MODE_OFF when it cannot be read. */
    public static int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startSafely(context, intent);
    }

    /** AR content needs OpenGL ES 3.0; also answers isDeviceSupported. */
    public static boolean checkArCoreSupport(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info != null && info.reqGlEsVersion >= 0x30000;
    }

    public static boolean isDeviceSupported(Context context) {
        return checkArCoreSupport(context);
    }

    public static String getDeviceId2(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG).e(e, "no package info");
            return null;
        }
    }

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0: positive when
     * first is the higher one, 0 when equal, negative when lower. A part that is not a number
     * throws NumberFormatException.
     */
    public static int compareVersions(String first, String second) {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean existsOnExternalStorage(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** The path of a downloaded tour file: the tour's download folder plus the file name. */
    public static String buildFilePath(String fileName, Context context, String routeId, String clipUrl) {
        return FileUtils2.getDownloadDir(context, routeId) + fileName;
    }

    /** Deletes a tour's download folder with everything in it. */
    public static void deleteRouteFiles(Context context, String routeId) {
        if (context == null || TextUtils.isEmpty(routeId)) {
            return;
        }
        deleteRecursively(new File(FileUtils2.getDownloadDir(context, routeId)));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Timber.tag(TAG).w("not deleted: %s", file);
        }
    }

    // ---------------------------------------------------------------- accounts

    public static boolean isValidEmail(String email) {
        return validation.EmailValidator.isValidEmail(email);
    }

    /** The guest account of a language: English has the plain one, others carry the code. */
    public static String getGuestEmail(String languageCode) {
        if (TextUtils.isEmpty(languageCode) || languageCode.equalsIgnoreCase("en")) {
            return "android-guest@guide.example";
        }
        return "android-guest-" + languageCode.toLowerCase(Locale.ROOT) + "@guide.example";
    }

    /** Opens sign-up at its sign-in page; the page answers with a result for requestCode. */
    public static void startSignUpForResult(Activity activity, int startFrom, int requestCode) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent().setClassName(activity, SIGN_UP_ACTIVITY);
        intent.putExtra("startFrom", startFrom);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Drops the stored sign-in (tokens and user fields) and starts the app again from its launcher
     * screen in a new task; used when a token can no longer be refreshed.
     */
    public static void logOutAndRestart(Context context) {
        AppPrefs.setUserName("");
        AppPrefs.setUserFirstName("");
        AppPrefs.setUserLastName("");
        AppPrefs.setUserAvatar("");
        AppPrefs.setUserId("");
        AppPrefs.setToken("");
        AppPrefs.setRefreshToken("");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);
        }
    }

    /**
     * Asks for a store review: the store page opens when a store app is there; the callback runs
     * either way, once the request is made.
     */
    public static void requestReviewFlow(Activity activity, Runnable onDone) {
        if (activity != null) {
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            if (market.resolveActivity(activity.getPackageManager()) != null) {
                startSafely(activity, market);
            }
        }
        run(onDone);
    }

    // ---------------------------------------------------------------- keyboard, sizes, images

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View target = view != null ? view : activity.getCurrentFocus();
        if (imm != null && target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    public static Point getDisplaySize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** Also answers dpToPx (with its arguments the other way round) and dipToPxInt. */
    public static float dipToPx(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static float dpToPx(float dp, Context context) {
        return dipToPx(context, dp);
    }

    public static int dipToPxInt(Context context, int dip) {
        return Math.round(dipToPx(context, dip));
    }

    /** Sets an image resource; a missing resource or too little memory leaves the view as it was. */
    public static void setImageResourceSafe(ImageView view, int resId) {
        if (view == null) {
            return;
        }
        try {
            view.setImageResource(resId);
        } catch (Resources.NotFoundException | OutOfMemoryError e) {
            Timber.tag(TAG).e(e, "image %d not set", resId);
        }
    }

    // ---------------------------------------------------------------- formatting

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour up; remaining time (remaining = true) gets a
     * leading minus. A negative value counts as 0.
     */
    public static String formatDurationMs(long millis, boolean remaining) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        String text = hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
        return remaining ? "-" + text : text;
    }

    /** Seconds as mm:ss (minutes are not wrapped into hours). */
    public static String formatMinutesColonSeconds(double seconds) {
        long total = Math.max(0, Math.round(seconds));
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    /** Seconds as whole minutes ("5 min"), or as seconds ("45 sec") under a minute. */
    public static String formatMinutesOrSeconds(double seconds) {
        long total = Math.max(0, Math.round(seconds));
        if (total < 60) {
            return String.format(Locale.US, "%d sec", total);
        }
        return String.format(Locale.US, "%d min", Math.round(total / 60.0));
    }

    /**
     * Metres for display in the unit the user chose: metres under 1 km ("850 m"), then km with one
     * decimal ("1.5 km"); with miles, yards under a mile ("930 yd"), then miles ("1.2 mi").
     */
    public static String formatDistance(double meters) {
        double m = Math.max(0, meters);
        if (isKm()) {
            return m < 1000 ? String.format(Locale.US, "%.0f m", m) : String.format(Locale.US, "%.1f km", m / 1000);
        }
        double miles = m / 1609.34;
        return miles < 1 ? String.format(Locale.US, "%.0f yd", m / 0.9144) : String.format(Locale.US, "%.1f mi", miles);
    }

    /** Like formatDistance, rounded: 500 m (or yd) steps under 1 km (or mile), half steps above. */
    public static String formatDistanceRounded(double meters) {
        double m = Math.max(0, meters);
        if (isKm()) {
            return m < 1000 ? String.format(Locale.US, "%.0f m", roundToNearest500(m))
                    : String.format(Locale.US, "%s km", trimZero(roundToHalf(m / 1000)));
        }
        double miles = m / 1609.34;
        return miles < 1 ? String.format(Locale.US, "%.0f yd", roundToNearest500(m / 0.9144))
                : String.format(Locale.US, "%s mi", trimZero(roundToHalf(miles)));
    }

    private static String trimZero(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static boolean isKm() {
        return "km".equalsIgnoreCase(AppPrefs.getUnit());
    }

    /** Nearest multiple of 5, at least 5 for any positive value (62 gives 60, 63 gives 65). */
    public static double roundToNearest5(double value) {
        double rounded = Math.round(value / 5.0) * 5.0;
        return value > 0 && rounded < 5 ? 5 : rounded;
    }

    /** Nearest half (1.3 gives 1.5, 1.2 gives 1.0). */
    public static double roundToHalf(double value) {
        return Math.round(value * 2) / 2.0;
    }

    /** Nearest multiple of 500, at least 500 for any positive value. */
    public static double roundToNearest500(double value) {
        double rounded = Math.round(value / 500.0) * 500.0;
        return value > 0 && rounded < 500 ? 500 : rounded;
    }

    /** A language code such as "en", "pt-pt", "zh-cn" or "ar-001" as a Locale. */
    public static Locale toLocale(String code) {
        if (TextUtils.isEmpty(code)) {
            return Locale.getDefault();
        }
        String[] parts = code.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT)) : new Locale(parts[0]);
    }

    // ---------------------------------------------------------------- transport

    private static int transportIndex(String name) {
        if (name == null) return 0;
        if (name.contains("Cycle")) return 1;
        if (name.contains("Drive")) return 2;
        if (name.contains("Boat")) return 3;
        if (name.contains("Train")) return 4;
        if (name.contains("Run")) return 5;
        if (name.contains("Indoor")) return 6;
        return 0;
    }

    private static final int[] TRANSPORT_ICONS = {R.drawable.ic_walk, R.drawable.ic_bike, R.drawable.ic_car,
            R.drawable.ic_boat, R.drawable.ic_train, R.drawable.ic_transport_run, R.drawable.ic_indoor_new};
    private static final int[] TRANSPORT_LABELS = {R.string.transport_walk, R.string.transport_cycle,
            R.string.transport_drive, R.string.transport_boat, R.string.transport_train, R.string.transport_run,
            R.string.transport_indoor};

    /** Icon of a tour's transport; also answers getRouteTypeMapIcon. */
    public static int getRouteTypeIcon(MapSettings transport) {
        return TRANSPORT_ICONS[transportIndex(transport == null ? null : transport.getName())];
    }

    public static int getRouteTypeMapIcon(MapSettings transport) {
        return getRouteTypeIcon(transport);
    }

    public static String getRouteTypeLabel(Context context, String transportName) {
        return context.getString(TRANSPORT_LABELS[transportIndex(transportName)]);
    }

    /** The label with the word "tour" below it in smaller type. */
    public static CharSequence getRouteTypeLabelWithSubtitle(Context context, String transportName) {
        String label = getRouteTypeLabel(context, transportName);
        String subtitle = context.getString(R.string.transport_subtitle);
        SpannableString text = new SpannableString(label + "\n" + subtitle);
        text.setSpan(new RelativeSizeSpan(0.8f), label.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    // ---------------------------------------------------------------- outside apps

    private static void startSafely(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.tag(TAG).w("no app for %s", intent);
        }
    }

    /** Also answers openUrlInCustomTabFromActivity. */
    public static void openUrlInCustomTab(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        CustomTabsIntent tabs = new CustomTabsIntent.Builder().build();
        if (!(context instanceof Activity)) {
            tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            tabs.launchUrl(context, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            Timber.tag(TAG).w("no browser for %s", url);
        }
    }

    public static void openUrlInCustomTabFromActivity(Activity activity, String url) {
        openUrlInCustomTab(activity, url);
    }

    /** The app's store page (market link, else the web page); also answers openAppInStore. */
    public static void openAppStore(Context context) {
        String pkg = context.getPackageName();
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (market.resolveActivity(context.getPackageManager()) == null) {
            market = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        }
        startSafely(context, market);
    }

    public static void openAppInStore(Context context) {
        openAppStore(context);
    }

    public static void openMapsDirections(Activity activity, Location from, Location to) {
        if (to == null) {
            return;
        }
        String url = "https://www.google.com/maps/dir/?api=1"
                + (from != null ? "&origin=" + from.getLatitude() + "," + from.getLongitude() : "")
                + "&destination=" + to.getLatitude() + "," + to.getLongitude();
        startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(Context context, String to, String subject) {
        sendEmail(context, to, subject, "");
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startSafely(context, Intent.createChooser(intent, context.getString(R.string.send_email_chooser)));
    }

    /** Mail to support about a tour, with the tour's link in the body. */
    public static void contactSupportWithLink(Context context, String link) {
        sendEmail(context, context.getString(R.string.support_email), context.getString(R.string.support_subject), link);
    }

    // ---------------------------------------------------------------- tours

    /** Stops a preview plays: the first three of the tour. */
    public static final int PREVIEW_LOCATIONS = 3;

    /** Keeps only the preview stops on the tour (locations is the tour's own stop list). */
    public static void filterPreviewLocations(Tour tour, List<TourLocation> locations) {
        if (tour == null || locations == null || locations.size() <= PREVIEW_LOCATIONS) {
            return;
        }
        tour.setLocations(locations.subList(0, PREVIEW_LOCATIONS).toArray(new TourLocation[0]));
    }

    /** The public link of a tour; also answers getShareUrl. */
    public static String getRouteShareUrl(Tour tour) {
        return SolleDorApp.getAppContext().getString(R.string.share_route_url, tour == null ? "" : tour.getId());
    }

    public static String getShareUrl(Tour tour) {
        return getRouteShareUrl(tour);
    }

    public static void shareRouteOnTwitter(Context context, Tour tour) {
        String url = "https://twitter.com/intent/tweet?text=" + Uri.encode(tour.getTitle())
                + "&url=" + Uri.encode(getRouteShareUrl(tour));
        startSafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareRouteByEmail(Context context, Tour tour) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, tour.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, getRouteShareUrl(tour));
        startSafely(context, Intent.createChooser(intent, context.getString(R.string.send_email_chooser)));
    }

    // ---------------------------------------------------------------- messages

    public static void showNoInternetToast(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.no_internet_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A dialog with a title, a message and up to three buttons (positive, negative, neutral; a
     * null or empty text leaves the button out). A click reports requestCode to the listener; with
     * no listener, to the activity when it listens for dialogs.
     */
    public static void showSimpleDialog(Activity activity, ISimpleDialogListener listener, String title, String message,
                                        String positive, String negative, String neutral, int requestCode) {
        showSimpleDialogCancelable(activity, listener, title, message, positive, negative, neutral, requestCode, true);
    }

    public static void showSimpleDialogCancelable(Activity activity, ISimpleDialogListener listener, String title,
                                                  String message, String positive, String negative, String neutral,
                                                  int requestCode, boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final ISimpleDialogListener target = listener != null ? listener
                : activity instanceof ISimpleDialogListener ? (ISimpleDialogListener) activity : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(cancelable);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        if (!TextUtils.isEmpty(message)) builder.setMessage(message);
        if (!TextUtils.isEmpty(positive)) builder.setPositiveButton(positive, (d, w) -> {
            if (target != null) target.onPositiveButtonClicked(requestCode);
        });
        if (!TextUtils.isEmpty(negative)) builder.setNegativeButton(negative, (d, w) -> {
            if (target != null) target.onNegativeButtonClicked(requestCode);
        });
        if (!TextUtils.isEmpty(neutral)) builder.setNeutralButton(neutral, (d, w) -> {
            if (target != null) target.onNeutralButtonClicked(requestCode);
        });
        builder.show();
    }

    /** Same as showSimpleDialogCancelable; also answers showAlertDialog with eight arguments. */
    public static void showMessageDialog(Activity activity, ISimpleDialogListener listener, String title, String message,
                                         String positive, String negative, String neutral, int requestCode,
                                         boolean cancelable) {
        showSimpleDialogCancelable(activity, listener, title, message, positive, negative, neutral, requestCode, cancelable);
    }

    public static void showAlertDialog(Activity activity, ISimpleDialogListener listener, String title, String message,
                                       String positive, String negative, String neutral, int requestCode) {
        showSimpleDialog(activity, listener, title, message, positive, negative, neutral, requestCode);
    }

    /** A message from a string resource with an OK button. */
    public static void showSimpleMessageDialog(Activity activity, ISimpleDialogListener listener, @StringRes int message,
                                               int requestCode) {
        if (activity == null) {
            return;
        }
        showSimpleDialog(activity, listener, null, activity.getString(message), activity.getString(android.R.string.ok),
                null, null, requestCode);
    }

    /** A dialog with a message and three optional buttons; a click runs the matching callback. */
    public static void showAlertDialogWithCallbacks(Context context, String title, String message, String positive,
                                                    String negative, String neutral, Runnable onPositive) {
        showAlertDialogWithCallbacks(context, title, message, positive, negative, neutral, onPositive, null);
    }

    public static void showAlertDialogWithCallbacks(Context context, String title, String message, String positive,
                                                    String negative, String neutral, Runnable onPositive, Runnable onNegative) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        if (!TextUtils.isEmpty(message)) builder.setMessage(message);
        if (!TextUtils.isEmpty(positive)) builder.setPositiveButton(positive, (d, w) -> run(onPositive));
        if (!TextUtils.isEmpty(negative)) builder.setNegativeButton(negative, (d, w) -> run(onNegative));
        if (!TextUtils.isEmpty(neutral)) builder.setNeutralButton(neutral, null);
        builder.show();
    }

    private static void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /** OK and cancel; only OK runs onConfirm. */
    public static void showConfirmDialog(Context context, String title, String message, String ok, String cancel,
                                         Runnable onConfirm) {
        showAlertDialogWithCallbacks(context, title, message, ok, cancel, null, onConfirm, null);
    }

    /** A plain message with up to three buttons that just close it. */
    public static void showAlertDialog(Context context, String title, String message) {
        showAlertDialogWithCallbacks(context, title, message, context.getString(android.R.string.ok), null, null, null, null);
    }

    public static void showAlertDialogThreeButtons(Context context, String title, String message, String positive,
                                                   String negative, String neutral) {
        showAlertDialogWithCallbacks(context, title, message, positive, negative, neutral, null, null);
    }
}
