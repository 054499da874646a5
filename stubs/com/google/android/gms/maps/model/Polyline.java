// Plain stand-in for the map library's Polyline, written for this app. It renders nothing and
// keeps what the app sets so it can be read back.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polyline added to a GoogleMap.
 */
public final class Polyline {

    private List<LatLng> points;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.getPoints());
    }

    /**
     * Returns a copy; changes to it take effect only through setPoints.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
