/*
 * Shows sensor readings on a Google map: readings are grouped by coordinates into markers joined
 * by a polyline, and a spinner chooses between all sensors and a single one. addDatum files each
 * datum into both the all-sensors series and a per-sensor series. Each series keeps one DataPoint
 * per location, and each DataPoint lists its readings per sensor. initialConfig polls until the
 * inner SupportMapFragment and this fragment's view exist, then obtains the map and draws; until
 * then, data only accumulates. updateMarkers turns the selected series into markers, a polyline
 * and snippets, and setMapViewport fits the camera until the camera listener decides the user has
 * moved the map.
 */
package com.pelvevan.linc.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvevan.linc.core.sensor.SensorDatum;
import com.pelvevan.linc.core.sensorconfig.SensorConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment for displaying Sensor Data on Google Maps
 */
public class LincMapFragment extends Fragment {
    private static final String TAG = "LincMapFragment";

    public static final String EXTRA_ANIMATE_MAP_MOTION = "animateMap";

    /**
     * Per-sensor series, keyed by SensorConfig.uniqueId of the CAN id and serial number.
     */
    private HashMap<String, DataSeries> dataSeriesPerSensor = new HashMap<>();
    private DataSeries allData = new DataSeries("All Sensors",null);
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    /**
     * Markers already drawn, keyed by DataPoint instance (DataPoint defines no equals), so
     * updateMarkers adds only new ones. The map is emptied whenever the map itself is cleared.
     */
    private HashMap<DataPoint,Marker> markersByDataPoint = new HashMap<>();
    private Polyline polyline;
    /**
     * dataSeriesNames backs the spinner adapter and is index-aligned with dataSeriesInSelector, so
     * spinner position i selects series i. Both lists start with the all-sensors entry.
     */
    private ArrayList<String> dataSeriesNames = new ArrayList<>(Arrays.asList("All Sensors"));
    private ArrayList<DataSeries> dataSeriesInSelector = new ArrayList<>(Arrays.asList(allData));
    private ArrayAdapter<String> sensorSelectorAdapter;
    private boolean hasCompletedInitialConfig = false;
    private boolean hasDoneInitialZoom = false;
    /**
     * Stays false when the fragment has no arguments; when arguments exist, it defaults to true if
     * the key is absent.
     */
    private boolean animateMapMotion;
    private boolean userHasMovedMap = false;
    private Handler handler = new Handler();
    private LatLng lastCameraPosition = null;
    /**
     * null selects allData, which matches the all-sensors entry because that entry's sensorKey is
     * null.
     */
    private String selectedSensorKey = null;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before onCreateView creates mapFragment, so the first attempt always
        // reschedules itself.
        initialConfig();

        if (getArguments() != null) {
            animateMapMotion = getArguments().getBoolean(EXTRA_ANIMATE_MAP_MOTION,true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater
                .inflate(R.layout.map_fragment_overlay, container, false);

        Spinner sensorSelector = rootView.findViewById(R.id.map_fragment_sensor_selector);
        sensorSelector.bringToFront();

        sensorSelectorAdapter = new ArrayAdapter<String>(this.getActivity(),
                android.R.layout.simple_list_item_1,dataSeriesNames);
        sensorSelector.setAdapter(sensorSelectorAdapter);
        sensorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DataSeries dataSeries = dataSeriesInSelector.get(position);

                LincMapFragment.this.setSelectedSensorKey(dataSeries.sensorKey);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mapFragment = SupportMapFragment.newInstance();

        // The map goes into the overlay's placeholder; the spinner was brought to the front so it
        // stays above the map.
        getFragmentManager().beginTransaction().replace(R.id.map_fragment_map_placeholder,mapFragment).commit();


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending initialConfig retries and the delayed camera-listener attach so neither
        // runs after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    private void initialConfig() {
        // retry until the map fragment and the laid-out view exist
        if (mapFragment == null || getView() == null || getView().getHeight() == 0) {

            // Polls every 200 ms; a view height of 0 means layout has not happened yet.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initialConfig();
                }
            },200);

        } else {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LincMapFragment.this.googleMap = googleMap;

                    googleMap.setInfoWindowAdapter(infoWindowAdapter);

                    // Draws whatever was collected before the map was ready. Only after the flag
                    // below is set does addDatum redraw on each new datum.
                    updateMarkers();

                    hasCompletedInitialConfig = true;

                    // The camera listener is attached 500 ms later, so camera changes within that
                    // window are not compared against lastCameraPosition.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            googleMap.setOnCameraChangeListener(onCameraChangeListener);
                        }
                    },500);



                }
            });
        }
    }




    public void addDatum(SensorDatum datum) {
        // Every datum goes into allData as well as into its own sensor's series.
        allData.addDatum(datum);

        String sensorKey = SensorConfig.uniqueId(datum.canId,datum.serialNumber);
        DataSeries dataSeries = dataSeriesPerSensor.get(sensorKey);
        // A sensor seen for the first time adds a new series and a spinner entry. Its name comes
        // from the datum, with fallbacks handled in DataSeries.
        if (dataSeries == null) {
            dataSeries = new DataSeries(datum.sensorName,sensorKey);
            dataSeriesPerSensor.put(sensorKey,dataSeries);
            dataSeriesInSelector.add(dataSeries);
            dataSeriesNames.add(dataSeries.seriesName);
            if (sensorSelectorAdapter != null) {
                sensorSelectorAdapter.notifyDataSetChanged();
            }
        }
        dataSeries.addDatum(datum);

        // Before the map is ready, data is only stored; onMapReady later draws all of it.
        if (hasCompletedInitialConfig) {
            updateMarkers();
        }
    }

    public void clear() {
        // A new allData instance is put back at index 0 of both selector lists so they stay
        // aligned.
        allData = new DataSeries("All Sensors",null);
        dataSeriesPerSensor.clear();
        dataSeriesInSelector.clear();
        dataSeriesInSelector.add(allData);
        dataSeriesNames.clear();
        dataSeriesNames.add(allData.seriesName);
        markersByDataPoint.clear();
        polyline = null;
        if (sensorSelectorAdapter != null) {
            sensorSelectorAdapter.notifyDataSetChanged();
        }
        if (hasCompletedInitialConfig) {
            // googleMap.clear removes every drawn marker and the polyline, which is why the caches
            // above were emptied; updateMarkers then redraws from scratch.
            googleMap.clear();
            updateMarkers();
        }
    }

    private void setSelectedSensorKey(String sensorKey) {
        selectedSensorKey = sensorKey;
        // The cached markers and polyline belong to the previous selection and are removed by
        // googleMap.clear, so they are dropped before redrawing.
        markersByDataPoint.clear();
        polyline = null;
        if (hasCompletedInitialConfig) {
            googleMap.clear();
            updateMarkers();
        }
    }



    private void updateMarkers() {

        DataSeries series;

        if (selectedSensorKey == null) {
            series = allData;
        } else {
            // This can be null for an unknown key, in which case nothing is drawn and the viewport
            // is left unchanged.
            series = dataSeriesPerSensor.get(selectedSensorKey);
        }

        if (series != null) {

            // The LinkedHashMap order means locations are visited in the order they were first
            // recorded.
            for (DataPoint dataPoint : series.dataPointsByLocationKey.values()) {

                // skip points without a valid location
                if (Math.abs(dataPoint.location.latitude) < 0.01 &&
                        Math.abs(dataPoint.location.longitude) < 0.01) {

                } else {

                    // Only DataPoints without a marker get a new marker and extend the polyline;
                    // existing markers only have their snippet rebuilt below.
                    Marker marker = markersByDataPoint.get(dataPoint);
                    if (marker == null) {
                        MarkerOptions options = new MarkerOptions()
                                .position(dataPoint.location)
                                .title("title")
                                .snippet("placeholder");
                        marker = googleMap.addMarker(options);
                        markersByDataPoint.put(dataPoint, marker);

                        // The polyline is created with the first drawn location and then gains one
                        // vertex for each new marker, in series order.
                        if (polyline == null) {
                            PolylineOptions polyOptions = new PolylineOptions()
                                    .add(dataPoint.location)
                                    .color(0x600000AA);
                            polyline = googleMap.addPolyline(polyOptions);

                        }

                        List<LatLng> points = polyline.getPoints();
                        points.add(dataPoint.location);
                        polyline.setPoints(points);
                    }

                    StringBuilder sb = new StringBuilder();
                    // For each sensor at this location, the snippet holds its name, then one
                    // "seconds: value lb" line per reading with six decimals each, then a blank
                    // line.
                    for (ArrayList<SensorDatum> datumList : dataPoint.dataBySensorKey.values()) {
                        SensorDatum firstDatum = datumList.get(0);
                        sb.append(firstDatum.sensorName).append("\n");

                        for (SensorDatum datum : datumList) {
                            sb.append(String
                                    .format("%fs: %f lb", datum.time, datum.channels[0].value))
                                    .append("\n");
                        }
                        sb.append("\n\n");

                    }

                    // Drops the final "\n\n" after the last sensor block. Each DataPoint receives
                    // a datum when it is created, so the builder is never empty here.
                    String text = sb.substring(0, sb.length() - 2);
                    marker.setSnippet(text);

                }


            }
            // The viewport is refit after every redraw unless the user has moved the map.
            setMapViewport();
        }

    }

    private void setMapViewport() {
        if (!userHasMovedMap) {

            // With no markers, the camera goes to the last GPS fix at zoom 14, or to a fixed
            // fallback position at zoom 3 when no fix is known.
            if (markersByDataPoint.size() == 0) {

                LocationManager locationManager = (LocationManager) getActivity().getApplication().getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {

                    lastCameraPosition = new LatLng(location.getLatitude(), location.getLongitude());

                    moveCamera(CameraUpdateFactory.newLatLngZoom(
                            lastCameraPosition, 14));
                } else {

                    lastCameraPosition = new LatLng(39.828127, -98.579404);

                    moveCamera(CameraUpdateFactory.newLatLngZoom(lastCameraPosition, 3));

                }


            } else if (markersByDataPoint.size() == 1) {
                // A single marker is centered at zoom 14.
                Marker marker = markersByDataPoint.values().iterator().next();

                lastCameraPosition = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);

                moveCamera(CameraUpdateFactory.newLatLngZoom(lastCameraPosition, 14));

            } else {

                // determine boundaries of points on map
                double minLatitude = 90;
                double maxLatitude = -90;
                double minLongitude = 180;
                double maxLongitude = -180;
                // The start values are the coordinate extremes in reverse, so the first marker
                // sets all four bounds. For example, markers at (10,20) and (12,18) give southwest
                // (10,18) and northeast (12,20).
                for (Marker marker : markersByDataPoint.values()) {

                    if (marker.getPosition().latitude < minLatitude) {
                        minLatitude = marker.getPosition().latitude;
                    }

                    if (marker.getPosition().latitude > maxLatitude) {
                        maxLatitude = marker.getPosition().latitude;
                    }

                    if (marker.getPosition().longitude < minLongitude) {
                        minLongitude = marker.getPosition().longitude;
                    }

                    if (marker.getPosition().longitude > maxLongitude) {
                        maxLongitude = marker.getPosition().longitude;
                    }

                }

                LatLng southwest = new LatLng(minLatitude, minLongitude);
                LatLng northeast = new LatLng(maxLatitude, maxLongitude);
                // The center of the bounds is stored so the camera listener can measure how far
                // the user moves away from it.
                lastCameraPosition = new LatLngBounds(southwest, northeast).getCenter();


                // When the view exists, its width and height are passed explicitly; in both cases
                // 30 px of padding surrounds the bounds.
                if (getView() == null) {
                    moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), 30));
                } else {
                    moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southwest, northeast), getView().getWidth(), getView().getHeight(), 30));
                }

            }
        }
    }

    private void moveCamera(CameraUpdate cameraUpdate) {
        // The first camera update always jumps; later ones animate only when animateMapMotion is
        // set.
        if (hasDoneInitialZoom && animateMapMotion) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
            hasDoneInitialZoom = true;
        }
    }


    private class DataSeries {

        private String seriesName;
        private String sensorKey;
        private HashMap<String,DataPoint> dataPointsByLocationKey;

        /**
         * The display name falls back from seriesName to sensorKey, and then to "(no sensor)".
         */
        DataSeries(String seriesName,String sensorKey) {
            if (seriesName != null && seriesName.length() != 0) {
                this.seriesName = seriesName;
            } else {
                if (sensorKey == null) {
                    this.seriesName = "(no sensor)";
                } else {
                    this.seriesName = sensorKey;
                }
            }
            this.sensorKey = sensorKey;
            // Kept in recording order, so the polyline follows the recorded path.
            dataPointsByLocationKey = new LinkedHashMap<>();
        }

        void addDatum(SensorDatum datum) {
            // Readings whose coordinates format the same merge into one DataPoint, which then
            // lists them per sensor.
            String locationKey = getLocationKey(datum);
            DataPoint dataPoint = dataPointsByLocationKey.get(locationKey);
            if (dataPoint == null) {
                dataPoint = new DataPoint(new LatLng(datum.latitude,datum.longitude));
                dataPointsByLocationKey.put(locationKey,dataPoint);
            }
            dataPoint.addDatum(datum);

        }
    }

    private class DataPoint {
        private LatLng location;

        // each key in the hashmap is a unique sensor key that has data at this location
        // each value in the hashmap has an array of data points at this location that align with
        // the key
        private HashMap<String,ArrayList<SensorDatum>> dataBySensorKey;

        public DataPoint(LatLng location) {
            this.location = location;
            this.dataBySensorKey = new HashMap<>();
        }

        public void addDatum(SensorDatum datum) {
            String sensorKey = SensorConfig.uniqueId(datum.canId,datum.serialNumber);
            ArrayList<SensorDatum> dataArray = dataBySensorKey.get(sensorKey);
            if (dataArray == null) {
                dataArray = new ArrayList<>();
                dataBySensorKey.put(sensorKey,dataArray);
            }
            dataArray.add(datum);
        }

    }

    GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            if (lastCameraPosition != null) {
                float[] results = new float[1];
                Location.distanceBetween(cameraPosition.target.latitude,cameraPosition.target.longitude,
                        lastCameraPosition.latitude,lastCameraPosition.longitude,results);
                // A camera target more than 50 meters from the last position this fragment set
                // counts as a user move. Nothing here resets userHasMovedMap, not even clear(), so
                // auto-fitting stops from then on.
                if (results[0] > 50) {
                    userHasMovedMap = true;
                }
            }

        }
    };


    private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and takes its body from
            // getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {


            // A plain TextView shows the multi-line snippet built in updateMarkers.
            TextView textView = new TextView(LincMapFragment.this.getActivity());
            textView.setText(marker.getSnippet());

            return textView;

        }
    };

    private static String getLocationKey(SensorDatum datum) {
        // Each coordinate gets six decimals; for example 45.5 and -122.6 give
        // "45.500000:-122.600000". Readings whose coordinates format the same share a key.
        return String.format("%f:%f",datum.latitude,datum.longitude);
    }
}
