// Plain stand-in for the map library's CameraPosition, written for this app. It renders nothing
// and keeps what the app sets so it can be read back.
package com.google.android.gms.maps.model;

/**
 * Where the camera points and how far it is zoomed.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
