// Plain stand-in for the map library's MarkerOptions, written for this app. It renders nothing
// and keeps what the app sets so it can be read back.
package com.google.android.gms.maps.model;

/**
 * Builder for a Marker.
 */
public final class MarkerOptions {

    private LatLng position;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * Titles show only in an info window, which this stand-in never draws.
     */
    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }
}
