// Plain stand-in for the map library's OnMapReadyCallback, written for this app. It renders
// nothing and keeps what the app sets so it can be read back.
package com.google.android.gms.maps;

/**
 * Receives the GoogleMap once it is ready.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
