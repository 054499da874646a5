// Plain stand-in for the map library's LatLngBounds, written for this app. It renders nothing
// and keeps what the app sets so it can be read back.
package com.google.android.gms.maps.model;

/**
 * A rectangle given by its south-west and north-east corners. The corners are kept as given.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * The midpoint of the two corners.
     */
    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                (southwest.longitude + northeast.longitude) / 2);
    }
}
