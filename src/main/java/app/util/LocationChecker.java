package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Checks whether location is on and, if not, asks Play services to prompt the user. The context
 * must be an Activity, because the listeners and the prompt cast it to one.
 */
public class LocationChecker {
    private Context context;
    private LocationManager locationManager;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;

    public LocationChecker(Context context) {
        this.context = context;

        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        settingsClient = LocationServices.getSettingsClient(this.context);
        locationRequest = LocationRequest.create();
        // checkLocationSettings evaluates the device against this priority and these intervals.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000); // 10 sec
        locationRequest.setFastestInterval(2000); // 2 sec

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        settingsRequest = builder.build();

        builder.setAlwaysShow(true);
    }

    /**
     * An enabled GPS provider reports true at once without asking Play services. The callback may
     * be null.
     */
    public void checkLocationEnabled(final LocationCallback2 callback) {
        // Check location from GPS adapter
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            // Both listeners are bound to the Activity, so Play services drops them if it stops
            // first.
            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(settingsRequest);

            task.addOnSuccessListener((Activity) context, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                @SuppressLint("MissingPermission")
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }
            });

            task.addOnFailureListener((Activity) context, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Every failure is cast to ApiException; any other exception type would throw
                    // here.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Show the dialog by calling startResolutionForResult().
                                ResolvableApiException rae = (ResolvableApiException) e;
                                // The user's answer goes to the Activity's onActivityResult with
                                // request code 1001. The callback is not called on this path.
                                rae.startResolutionForResult((Activity) context, 1001);
                            } catch (IntentSender.SendIntentException sie) {
                                Log.i("ContentValues", "PendingIntent unable to execute request.");
                            }
                            break;
                        // Only a log and a long toast here, with no callback. Other status codes
                        // do nothing.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            String errorMessage = "Location settings are inadequate, and cannot be " +
                                    "fixed here. Fix in Settings.";
                            Log.e("ContentValues", errorMessage);

                            Toast.makeText((Activity) context, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * This class only ever passes true.
     */
    public interface LocationCallback2 {
        void onResult(boolean result);
    }
}
