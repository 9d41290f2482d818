/*
 * Reads the fused provider's last known location once and passes selected fields, keyed by name,
 * to the callback. start records a start time and then, only when fine-location permission is held
 * or the API level is below 23, asks the client for the last location. The success listener fills
 * the results map and calls the callback. If the permission is missing, the task fails, or the
 * location is null, the callback is not called.
 */
package com.garnolix.androidsdk.helpers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.garnolix.androidsdk.GarnoLixCallback;

import java.util.HashMap;
import java.util.Map;

public class LocationDetector {
    /**
     * The map is shared across start calls, so a later fix overwrites the same keys in the map
     * that was already handed over.
     */
    private final Map<String, Double> results = new HashMap<String, Double>();
    private final GarnoLixCallback<Map<String, Double>> callback;
    protected Context context;
    private FusedLocationProviderClient locationClient;
    private long startTime;

    public LocationDetector(Context context, GarnoLixCallback<Map<String, Double>> callback) {
        this.callback = callback;
        this.context = context;
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasLocationPermission() {
        // Before API 23 permissions are granted at install time, so only newer releases check at
        // run time. Only ACCESS_FINE_LOCATION counts here, so coarse permission alone returns
        // false.
        return Build.VERSION.SDK_INT < 23 ||
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLastLocation() {
        if (hasLocationPermission()) {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {

                        results.put("altitude", location.getAltitude());
                        results.put("latitude", location.getLatitude());
                        results.put("longitude", location.getLongitude());
                        // Floor is not read from the Location and is always 0.0.
                        results.put("floor", 0.0);
                        // Location reports bearing in degrees, accuracy in meters and speed in
                        // meters per second, each as a float widened to double.
                        results.put("course", (double)location.getBearing());
                        results.put("horizontalAccuracy", (double) location.getAccuracy());
                        results.put("speed", (double)location.getSpeed());

                        deliverResults();
                    }
                }

                private void deliverResults() {
                    Logger.debug("LocationDetails", "done() called after: " +
                            (SystemClock.uptimeMillis() - startTime) +
                            " milliseconds", "Result count: " + results.toString());
                    // This runs inside the success listener; with no executor given, Play services
                    // tasks call it on the main thread.
                    callback.onResponse(results);
                }
            });
        }
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        requestLastLocation();
    }
}
