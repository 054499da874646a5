/*
 * Holds one GPS listener for the process and fans each fix out to every subscribed
 * LincLocationListener. enableLocation asks the platform for GPS updates and, if permission
 * allows, tells subscribers updates are on. disableLocation removes the updates and tells them
 * they are off. subscribe and unsubscribe change the list whether or not updates are on.
 */
package com.pelvevan.linc.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Process-wide GPS updates, passed on to every subscriber while they are enabled.
 */
public class LincLocationManager {
    private static final String TAG = "LincLocationManager";

    public interface LincLocationListener {
        void onLocationChanged(Location location);
        void onLocationUpdatesEnabled();
        void onLocationUpdatesDisabled();
    }

    private static LincLocationManager instance;

    private final LocationManager locationManager;
    /**
     * A list, not a set: a listener subscribed twice gets each callback twice until it is
     * unsubscribed twice.
     */
    private final ArrayList<LincLocationListener> listeners = new ArrayList<>();

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (LincLocationListener listener : listeners) {
                listener.onLocationChanged(location);
            }
        }
    };

    public static LincLocationManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no activity.
            instance = new LincLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private LincLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void subscribe(LincLocationListener listener) {
        listeners.add(listener);
    }

    public void unsubscribe(LincLocationListener listener) {
        listeners.remove(listener);
    }

    public void enableLocation() {
        try {
            // At most one update per 1000 ms, with no minimum distance, so only time limits the
            // rate.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
        } catch (SecurityException e) {
            // Without permission subscribers are not told anything.
            Log.w(TAG, "no location permission", e);
            return;
        }
        for (LincLocationListener listener : listeners) {
            listener.onLocationUpdatesEnabled();
        }
    }

    public void disableLocation() {
        locationManager.removeUpdates(gpsListener);
        for (LincLocationListener listener : listeners) {
            listener.onLocationUpdatesDisabled();
        }
    }
}
