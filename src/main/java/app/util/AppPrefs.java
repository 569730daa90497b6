/*
 * Static wrapper around the app's default SharedPreferences that reads and writes user profile
 * fields, auth tokens, UI flags, playback settings, download progress and small cached lists under
 * fixed string keys. init must run with a Context before any other method, because every method
 * goes through the static preferences field and would throw a NullPointerException while it is
 * null. Writers use apply, so a new value is visible to later reads at once while the disk write
 * happens in the background. Several values are dash-joined lists or separator-tagged strings
 * parsed back by a matching reader, so each writer and reader pair must keep the same format.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import me.solledor.android.SolleDorApp;

import timber.log.Timber;

public final class AppPrefs {
    /**
     * Tag passed to Timber for the registration-ID log lines; only saveRegistrationId and
     * getRegistrationId use it.
     */
    private static final String logTag = "SolleDor." + AppPrefs.class.getSimpleName();
    /**
     * Null until init runs; shared by every method, and a later init call replaces the reference
     * all of them use.
     */
    private static SharedPreferences preferences;

    public static final String getUserLastName() {
        return preferences.getString("me.solledor.android.util.userLastName", "");
    }

    public static final String getUserName() {
        return preferences.getString("me.solledor.android.util.userName", "");
    }

    public static final String getUserFirstName() {
        return preferences.getString("me.solledor.android.util.userFirstName", "");
    }

    public static final void setUserFirstName(String userFirstName) {
        // Each setter creates its own editor and applies it alone, so setting first name, last
        // name and user name makes three separate writes rather than one atomic change.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.userFirstName", userFirstName);
        editor.apply();
    }

    /**
     * addRecentSearch writes each entry as "-" + item, so the stored text starts with a dash:
     * "-rome-paris" splits into ["", "rome", "paris"] with an empty first element. With nothing
     * stored the result is a one-element array holding an empty string, not an empty array. A
     * keyword that itself contains a dash reads back as separate entries.
     */
    public static final String[] getRecentSearches() {
        return preferences.getString("me.solledor.android.util.KEY_SEARCH_RECENT", "").split("-");
    }

    private static boolean isNotInRecentSearches(String keyword) {
        // Appends a closing dash so the last entry is enclosed too, then looks for the keyword
        // wrapped in dashes: with "-rome-paris" the check runs on "-rome-paris-", so "paris" is
        // found but "par" is not.
        return !(preferences.getString("me.solledor.android.util.KEY_SEARCH_RECENT", "") + "-").contains("-" + keyword + "-");
    }

    /**
     * Returns null when nothing is stored, when the stored text lacks the separator, or when the
     * cache is too old; otherwise returns the data after the separator.
     */
    public static final String getAutoSuggestion() {
        String content = preferences.getString("me.solledor.android.util.KEY_SEARCH_AUTO_SUGGESTION", "");

        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // Stored as "<timestamp>-begin-keyword-cache-<data>"; expires after 7 days
        String[] parts = content.split("-begin-keyword-cache-");
        // saveAutoSuggestion with empty data stores "<millis>-begin-keyword-cache-", which split
        // turns into a single element because trailing empty strings are dropped, so an empty
        // cache reads back as null.
        if (parts.length > 1) {
            // A non-numeric prefix makes parseLong throw NumberFormatException, which nothing here
            // catches.
            long timestamp = Long.parseLong(parts[0]);
            // Integer division by 86,400,000 ms truncates to whole days: an age of 6.9 days gives
            // 6 and the data is returned, 7.0 days gives 7 and null is returned. A stored time
            // ahead of the clock gives a negative difference and counts as fresh.
            int differenceInDays = (int) (((System.currentTimeMillis() - timestamp) / (1000 * 60 * 60 * 24)));
            if (differenceInDays >= 7) {
                return null;
            }
            // If the data itself contains the separator, only the text up to its first occurrence
            // is returned.
            return parts[1];
        }
        return null;
    }

    public static final int getOverlayViewHeight() {
        return preferences.getInt("me.solledor.android.util.KEY_HEIGHT_OF_OVERLAY_VIEW", 0);
    }

    public static final String getRefreshToken() {
        return preferences.getString("me.solledor.android.util.KEY_REFRESH_TOKEN", "");
    }

    public static final int getAccountInfoViewHeight() {
        return preferences.getInt("me.solledor.android.util.KEY_HEIGHT_OF_ACCOUNT_INFO_VIEW", 0);
    }

    public static final String getToken() {
        return preferences.getString("me.solledor.android.util.token", "");
    }

    public static final String getUnit() {
        return preferences.getString("me.solledor.android.util.unit", "km");
    }

    public static final boolean hasShownDisclaimer(String tourId) {
        // Same dash-wrapped lookup as isNotInRecentSearches: with stored "-t1-t2", the text
        // "-t1-t2-" contains "-t2-" so t2 counts as shown, while "t" does not.
        return (preferences.getString("me.solledor.android.util.KEY_ID_SHOW_DISCLAIMER", "") + "-").contains("-" + tourId + "-");
    }

    /**
     * Appends without a duplicate check, so the same id added twice is stored twice; lookups still
     * work but the stored text keeps growing.
     */
    public static final void addDisclaimerId(String id) {
        String rawValue = preferences.getString("me.solledor.android.util.KEY_ID_SHOW_DISCLAIMER", "");
        String newValue = rawValue + "-" + id;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_ID_SHOW_DISCLAIMER", newValue);
        editor.apply();
    }

    public static final int getDownloadState() {
        return preferences.getInt("me.solledor.android.util.downloadState", 0);
    }

    /**
     * Stores the length under "<name>_size" and each element under "<name>_<index>" in one editor,
     * so all keys land with the single apply. Saving a shorter array later leaves old higher-index
     * keys in place, but loadStringArray reads only up to the stored size. A null element is
     * stored as a removal of its key.
     */
    public static final void saveStringArray(String[] array, String arrayName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++) {
            editor.putString(arrayName + "_" + i, array[i]);
        }
        editor.apply();
    }

    public static final String[] loadStringArray(String arrayName) {
        // With no size key the result has length 0; an element key missing below the stored size
        // reads back as null.
        int size = preferences.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for (int i = 0; i < size; i++) {
            array[i] = preferences.getString(arrayName + "_" + i, null);
        }
        return array;
    }

    /**
     * Must run before any other method here; every later read and write uses the preferences
     * obtained from this context.
     */
    public static final void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static final void setUserName(String userName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.userName", userName);
        editor.apply();
    }

    public static final void setUserLastName(String userLastName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.userLastName", userLastName);
        editor.apply();
    }

    public static final void setRefreshToken(String refreshToken) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_REFRESH_TOKEN", refreshToken);
        editor.apply();
    }

    public static final void markFirstTimeDone() {
        SharedPreferences.Editor editor = preferences.edit();
        // Writes false to the key isFirstTime reads with default true; resetFirstTime writes true
        // back.
        editor.putBoolean("me.solledor.android.util.firstTime", false);
        editor.apply();
    }

    public static final void saveAutoSuggestion(String data) {
        SharedPreferences.Editor editor = preferences.edit();
        // Prefixes the current time in milliseconds and the separator getAutoSuggestion splits on,
        // giving "<millis>-begin-keyword-cache-<data>"; each call replaces the whole cache and
        // restarts its age.
        editor.putString("me.solledor.android.util.KEY_SEARCH_AUTO_SUGGESTION", System.currentTimeMillis() + "-begin-keyword-cache-" + data);
        editor.apply();
    }

    public static final void appendRedeemDownloadTour(String tourId) {
        String value = preferences.getString("me.solledor.android.util.KEY_REDEEM_DOWNLOAD_TOUR", "");
        SharedPreferences.Editor editor = preferences.edit();
        // Appends "-" + tourId without a duplicate check, building the same dash-led list format
        // as the disclaimer ids.
        editor.putString("me.solledor.android.util.KEY_REDEEM_DOWNLOAD_TOUR", value + "-" + tourId);
        editor.apply();
    }

    public static final boolean isRedeemedDownloadTour(String routeId) {
        String value = preferences.getString("me.solledor.android.util.KEY_REDEEM_DOWNLOAD_TOUR", "");
        // Unlike hasShownDisclaimer, this tests the raw stored text for the id as a plain
        // substring, with no surrounding dashes added.
        return value.contains(routeId);
    }

    public static final void dismissManualModal() {
        SharedPreferences.Editor editor = preferences.edit();
        // Sets the flag isNeedShowManualModal reads (default true) to false; no method in this
        // class writes true to that key.
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_MANUAL_MODAL", false);
        editor.apply();
    }

    public static final void setAccountInfoViewHeight(int height) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("me.solledor.android.util.KEY_HEIGHT_OF_ACCOUNT_INFO_VIEW", height);
        editor.apply();
    }

    public static final void setOverlayViewHeight(int height) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("me.solledor.android.util.KEY_HEIGHT_OF_OVERLAY_VIEW", height);
        editor.apply();
    }

    public static final void setUnit(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.unit", value);
        editor.apply();
    }

    public static final void setToken(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.token", value);
        editor.apply();
    }

    public static final void setDownloadState(int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("me.solledor.android.util.downloadState", value);
        editor.apply();
    }

    public static final void resetFirstTime() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.firstTime", true);
        editor.apply();
    }

    public static final String getUserId() {
        return preferences.getString("me.solledor.android.util.userId", "");
    }

    public static final void setUserId(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.userId", value);
        editor.apply();
    }

    public static final boolean isPauseChime() {
        return preferences.getBoolean("me.solledor.android.util.KEY_PAUSE_CHIME", true);
    }

    public static final void setPauseChime(boolean isPauseChime) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_PAUSE_CHIME", isPauseChime);
        editor.apply();
    }

    public static final boolean isPocketMode() {
        // True only when both the pocket-mode flag (default false) and isAutolock (default true)
        // are on, so turning autolock off makes this false without clearing the stored pocket-mode
        // flag.
        return preferences.getBoolean("me.solledor.android.util.KEY_DOWNLOAD_POCKET_MODE", false) && isAutolock();
    }

    public static final void setDownloadPocketMode(boolean isPocketMode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_DOWNLOAD_POCKET_MODE", isPocketMode);
        editor.apply();
    }

    public static final void setLostWarning(boolean show) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.lostwarning", show);
        editor.apply();
    }

    public static final boolean isLostWarningEnabled() {
        return preferences.getBoolean("me.solledor.android.util.lostwarning", true);
    }

    public static final void setAutolock(boolean show) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.autolock", show);
        editor.apply();
    }

    public static final boolean isAutolock() {
        return preferences.getBoolean("me.solledor.android.util.autolock", true);
    }

    public static final void setUnitByUser(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.unitbyuser", value);
        editor.apply();
    }

    public static final boolean isUnitByUser() {
        return preferences.getBoolean("me.solledor.android.util.unitbyuser", false);
    }

    public static final boolean isMusicBackground() {
        return preferences.getBoolean("me.solledor.android.util.KEY_MUSIC_BACKGROUND", true);
    }

    public static final void setMusicBackground(boolean isMusic) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_MUSIC_BACKGROUND", isMusic);
        editor.apply();
    }

    public static final void setRouteRating(String routeId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.routerating", routeId);
        editor.apply();
    }

    public static final String getRouteRating() {
        return preferences.getString("me.solledor.android.util.routerating", "");
    }

    private static void saveLastLocationString(String location) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_LAST_LOCATION", location);
        editor.apply();
    }

    /**
     * Skips the write when the stored value already holds the same coordinates, so
     * repeated fixes at one spot write nothing.
     */
    public static void saveLastLocation(Location location) {
        // Both branches write the same "lat,lng" text built by double-to-string concatenation,
        // e.g. "12.5,-3.25"; the comparison is exact text equality, so a change in any digit
        // counts as a new location.
        String lastLocation = getLastLocationString();
        if (TextUtils.isEmpty(lastLocation)) {
            saveLastLocationString(location.getLatitude() + "," + location.getLongitude());
        } else if (!lastLocation.equals(location.getLatitude() + "," + location.getLongitude())) {
            saveLastLocationString(location.getLatitude() + "," + location.getLongitude());
        }
    }

    public static final String getLastLocationString() {
        return preferences.getString("me.solledor.android.util.KEY_LAST_LOCATION", "");
    }

    public static Location getLastLocation() {
        // Never returns null: it starts from fixed fallback coordinates and replaces them only
        // when the stored text splits into at least two comma-separated parts.
        String locationString = getLastLocationString();
        Location location = new Location("location");
        location.setLatitude(51.5104);
        location.setLongitude(-0.1301);

        // Any parse failure is caught and printed; if the first part parses but the second does
        // not, the result holds the stored latitude with the fallback longitude.
        try {
            if (!TextUtils.isEmpty(locationString)) {
                String[] parts = locationString.split(",");
                if (parts.length > 1) {
                    location.setLatitude(Double.parseDouble(parts[0]));
                    location.setLongitude(Double.parseDouble(parts[1]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    public static final void setDownloadScreenStatus(boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_DOWNLOAD_SCREEN_STATUS", value);
        editor.apply();
    }

    public static final boolean isDownloadScreenShown() {
        return preferences.getBoolean("me.solledor.android.util.KEY_DOWNLOAD_SCREEN_STATUS", false);
    }

    public static final boolean isFirstTime() {
        return preferences.getBoolean("me.solledor.android.util.firstTime", true);
    }

    public static final void addRecentSearch(String item) {
        // The list is read here and again inside isNotInRecentSearches; only a keyword not already
        // present is appended, so a repeated search keeps its first position, and nothing limits
        // how many entries accumulate.
        String recentSearches = preferences.getString("me.solledor.android.util.KEY_SEARCH_RECENT", "");
        SharedPreferences.Editor editor = preferences.edit();
        if (isNotInRecentSearches(item)) {
            editor.putString("me.solledor.android.util.KEY_SEARCH_RECENT", recentSearches + "-" + item);
            editor.apply();
        }
    }

    public static final Float getPlayerSpeed() {
        // Returns a boxed Float, defaulting to 1.0 when no speed has been stored.
        return preferences.getFloat("me.solledor.android.util.KEY_PLAYER_SPEED", 1.0F);
    }

    public static final void setPlayerSpeed(float value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("me.solledor.android.util.KEY_PLAYER_SPEED", value);
        editor.apply();
    }


    public static final void saveRegistrationId(String regId) {
        // The id and the current version code go into one editor and one apply, so
        // getRegistrationId can tell which build saved the id. These two keys have no
        // package-style prefix, unlike the other keys in this class.
        int appVersion = SolleDorUtils.getVersionCode(SolleDorApp.getAppContext());
        Timber.tag(logTag).i("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    public static final String getRegistrationId() {
        String registrationId = preferences.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Timber.tag(logTag).i("Registration not found.");
            return "";
        }
        // Treat the registration ID as missing if it was saved by another app version
        int registeredVersion = preferences.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = SolleDorUtils.getVersionCode(SolleDorApp.getAppContext());
        if (registeredVersion != currentVersion) {
            Timber.tag(logTag).i("App version changed.");
            // Both not-found cases return an empty string rather than null, so callers test the
            // result with isEmpty.
            return "";
        }
        return registrationId;
    }


    public static void setUserLanguageCode(String code) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_USER_LANGUAGE_CODE", code);
        editor.apply();
    }

    public static void setUserLanguageName(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_USER_LANGUAGE_NAME", name);
        editor.apply();
    }

    public static String getUserLanguageCode() {
        // Defaults to "en" while the language name defaults to "", so before any setter runs there
        // is a code but no name.
        return preferences.getString("me.solledor.android.util.KEY_USER_LANGUAGE_CODE", "en");
    }

    public static String getUserLanguageName() {
        return preferences.getString("me.solledor.android.util.KEY_USER_LANGUAGE_NAME", "");
    }

    public static final void setNeedShowNewlyDialog(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_NEWLY_DIALOG", status);
        editor.apply();
    }

    public static boolean isNeedShowNewlyDialog() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_SHOW_NEWLY_DIALOG", true);
    }

    public static boolean isNeedShowRatingDialog() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_SHOW_RATING_DIALOG", false);
    }

    public static final void setNeedShowRatingDialog(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_RATING_DIALOG", status);
        editor.apply();
    }

    public static boolean isNeedShowRatingDialogEndTour() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_SHOW_RATING_DIALOG_END_TOUR", false);
    }

    public static final void setNeedShowRatingDialogEndTour(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_RATING_DIALOG_END_TOUR", status);
        editor.apply();
    }

    public static final void setNeedShowShareDialog(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        // Writes the same key as setShowShareDialog, so either setter changes what
        // isNeedShowShareDialog returns.
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_SHARE_DIALOG", status);
        editor.apply();
    }

    public static final boolean isNeedShowShareDialog() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_SHOW_SHARE_DIALOG", false);
    }

    public static final void setNeedShowRatingSolledor(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_RATING_SOLLEDOR", status);
        editor.apply();
    }

    public static final void setNeedUpgradeApp(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_UPGRADE_APP", status);
        editor.apply();
    }

    public static final boolean isNeedUpgradeApp() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_UPGRADE_APP", false);
    }

    public static final void setShowShareDialog(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_SHARE_DIALOG", status);
        editor.apply();
    }

    public static final String getRouteIdMeasure() {
        return preferences.getString("me.solledor.android.util.KEY_ROUTE_ID_MEASURE", "");
    }

    public static boolean isNeedShowUpNextModal() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_SHOW_UP_NEXT_MODAL", true);
    }

    public static final void dismissUpNextModal() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_UP_NEXT_MODAL", false);
        editor.apply();
    }

    public static boolean isNeedShowManualModal() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_SHOW_MANUAL_MODAL", true);
    }

    public static final void setRouteIdMeasure(String routeId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_ROUTE_ID_MEASURE", routeId);
        editor.apply();
    }

    public static boolean isNeedResumePlayer() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_RESUME_PLAYER", false);
    }

    public static void setNeedResumePlayer(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_RESUME_PLAYER", status);
        editor.apply();
    }

    public static boolean isFirstTimePlayback() {
        return preferences.getBoolean("me.solledor.android.util.KEY_FIRST_TIME_PLAYBACK", true);
    }

    public static final void setFirstTimePlayback(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_FIRST_TIME_PLAYBACK", status);
        editor.apply();
    }

    public static String getUserSlug() {
        return preferences.getString("me.solledor.android.util.KEY_USER_SLUG", "");
    }

    public static void setUserSlug(String slug) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_USER_SLUG", slug);
        editor.apply();
    }

    public static String getUserAvatar() {
        return preferences.getString("me.solledor.android.util.KEY_USER_AVATAR", "");
    }

    public static void setUserAvatar(String avatar) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_USER_AVATAR", avatar);
        editor.apply();
    }

    public static int getRouteDownloadingType() {
        return preferences.getInt("me.solledor.android.util.KEY_ROUTE_DOWNLOADING_TYPE", 0);
    }

    public static final void setRouteDownloadingType(int type) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("me.solledor.android.util.KEY_ROUTE_DOWNLOADING_TYPE", type);
        editor.apply();
    }

    public static String getRouteDownloading() {
        return preferences.getString("me.solledor.android.util.KEY_ROUTE_DOWNLOADING", "");
    }

    public static final void setRouteDownloading(String routeId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("me.solledor.android.util.KEY_ROUTE_DOWNLOADING", routeId);
        editor.apply();
    }

    public static boolean isRouteDownloadFinished() {
        // Reports finished until setRouteDownloadFinished(false) has been stored.
        return preferences.getBoolean("me.solledor.android.util.KEY_ROUTE_DOWNLOAD_FINISHED", true);
    }

    public static final void setRouteDownloadFinished(boolean finished) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_ROUTE_DOWNLOAD_FINISHED", finished);
        editor.apply();
    }

    public static boolean shouldShowAppleSignupWarning() {
        // Inverts the stored flag: the result is true until setAppleSignupWarning(true) is stored,
        // and storing true makes it return false.
        return !preferences.getBoolean("me.solledor.android.util.KEY_NEED_SHOW_APPLE_SIGNUP_WARNING", false);
    }

    public static void setAppleSignupWarning(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_APPLE_SIGNUP_WARNING", status);
        editor.apply();
    }

    public static boolean isNeedShowPauseChimeWarning() {
        return preferences.getBoolean("me.solledor.android.util.KEY_NEED_SHOW_PAUSE_CHIME_WARNING", true);
    }

    public static final void setNeedShowPauseChimeWarning(boolean status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("me.solledor.android.util.KEY_NEED_SHOW_PAUSE_CHIME_WARNING", status);
        editor.apply();
    }

    /**
     * Whether a failed download shows its alert rather than closing the download screen quietly.
     */
    public static boolean shouldShowDownloadError() {
        return preferences.getBoolean("me.solledor.android.util.KEY_SHOW_DOWNLOAD_ERROR", true);
    }

    public static final void setExitConfirmed(boolean status) {
        preferences.edit().putBoolean("me.solledor.android.util.KEY_EXIT_CONFIRMED", status).apply();
    }

    public static final void setPlayerOpened(boolean status) {
        preferences.edit().putBoolean("me.solledor.android.util.KEY_PLAYER_OPENED", status).apply();
    }

    public static final void setDrivingTourPlayed(boolean status) {
        preferences.edit().putBoolean("me.solledor.android.util.KEY_DRIVING_TOUR_PLAYED", status).apply();
    }
}
