// Plain stand-in for the map library's CameraUpdate, written for this app. It renders nothing
// and keeps what the app sets so it can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either a target with a zoom, or bounds with padding (and optionally a size).
 * Built by CameraUpdateFactory. Fields not used by the kind of update are null or 0.
 */
public final class CameraUpdate {

    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bounds;
    public final int padding;
    public final int width;
    public final int height;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding, int width,
                 int height) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
        this.width = width;
        this.height = height;
    }
}
