package app.util;

import android.content.Context;
import android.location.Location;

import java.util.Locale;

/**
 * Text form of a location fix, "lat,lon" as AppPrefs stores it (for example "12.5,-3.25"), or an
 * empty string when there is no fix.
 */
public class LocationCriteria {

    public static String encodeLocation(Context context, Location location) {
        if (location == null) {
            return "";
        }
        return String.format(Locale.US, "%s,%s", location.getLatitude(), location.getLongitude());
    }
}
