// Plain stand-in for the map library's Marker, written for this app. It renders nothing and
// keeps what the app sets so it can be read back.
package com.google.android.gms.maps.model;

/**
 * A marker added to a GoogleMap. Only the snippet can change after creation.
 */
public final class Marker {

    private final LatLng position;
    private String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
