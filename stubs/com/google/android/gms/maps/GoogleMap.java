// Plain stand-in for the map library's GoogleMap, written for this app. It renders nothing and
// keeps what the app sets so it can be read back.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the markers, polylines and camera set on it. The camera starts at (0,0), zoom 0.
 */
public final class GoogleMap {

    /**
     * Called after moveCamera or animateCamera changes the camera.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Supplies the views for a marker's info window.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener onCameraChangeListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * Drops all markers and polylines. The camera stays.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    /**
     * Applied at once, like moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        applyCameraUpdate(update);
    }

    /**
     * A bounds update targets the bounds' centre and keeps the zoom.
     */
    private void applyCameraUpdate(CameraUpdate update) {
        CameraPosition old = cameraPosition;
        if (update.bounds != null) {
            cameraPosition = new CameraPosition(update.bounds.getCenter(), old.zoom);
        } else {
            cameraPosition = new CameraPosition(update.target, update.zoom);
        }
        boolean changed = !cameraPosition.target.equals(old.target)
                || Float.compare(cameraPosition.zoom, old.zoom) != 0;
        if (changed && onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    /**
     * Read-only view of the markers currently on the map, in the order added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Read-only view of the polylines currently on the map, in the order added.
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
