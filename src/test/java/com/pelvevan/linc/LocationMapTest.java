/*
 * Checks that sensor readings land on a Google map under Robolectric. Each reading is grouped into
 * one marker per place, and a spinner filters the markers by sensor. The first test works through
 * the main screen and checks that the location toggle is kept across a restart. The second calls
 * LincMapFragment directly to cover near-zero coordinates, camera framing, per-sensor track lines,
 * clearing, and turning location off. Both tests start through startWithLocation, which has to
 * idle the main looper before the map exists.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvevan.linc.core.LincMapFragment;
import com.pelvevan.linc.core.sensor.SensorDatum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationMapTest extends LincTestSupport {

    private final Context app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void locationTogglePlacesReadingsAtFixesAndIsRemembered() {
        // Each reading fed after a position is tagged with that position, so each of the two
        // positions collects one reading from sensor 1:10 and one from 1:20.
        LINC021 activity = startWithLocation(true);
        fix(45.5, -122.6);
        feed(1, 10, 1234, 0, 0);
        feed(1, 20, 2000, 0, 0);
        fix(45.6, -122.7);
        feed(1, 10, 1500, 0, 0);
        feed(1, 20, 2500, 0, 0);

        GoogleMap map = map(activity);
        assertEquals(2, map.getMarkers().size());
        String first = snippetAt(map, 45.5, -122.6);
        // Raw 1234 shows as 12.340000 and raw 2000 as 20.000000, a factor of 0.01 in both.
        assertTrue(first, first.contains("12.340000 lb") && first.contains("20.000000 lb"));
        String second = snippetAt(map, 45.6, -122.7);
        assertTrue(second, second.contains("15.000000 lb") && second.contains("25.000000 lb"));
        Spinner selector = activity.findViewById(R.id.map_fragment_sensor_selector);
        String names = "";
        for (int i = 0; i < selector.getCount(); i++) {
            names += selector.getItemAtPosition(i) + ",";
        }
        // The spinner starts with "All Sensors" at index 0, followed by one entry per sensor under
        // its default name, canId:serial.
        assertTrue(names, names.indexOf("All Sensors,") == 0 && names.indexOf("1:10,") > 0 && names.indexOf("1:20,") > 0);

        // This new activity is not clicked, so the toggle must come back checked on its own and
        // the map placeholder must already be shown.
        LINC021 restarted = startWithLocation(false);
        assertTrue(((CompoundButton) restarted.findViewById(R.id.main_location_enable)).isChecked());
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.main_map_placeholder).getVisibility());
        fix(46.0, -122.0);
        // One position on the restarted screen gives one marker, so tracking is active there
        // without a click.
        assertEquals(1, map(restarted).getMarkers().size());
    }

    @Test
    public void mapFragmentSkipsNullIslandGroupsByPlaceFiltersBySensorAndClears() {
        LINC021 activity = startWithLocation(true);
        LincMapFragment fragment = (LincMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_map_placeholder);
        GoogleMap map = map(activity);
        // The point (0.005, -0.003) has both coordinates near zero and gets no marker, while
        // (0.005, 12.0) has only its latitude near zero and does get one, so these five datums
        // make three places.
        fragment.addDatum(datum(10, 0.005, -0.003, 1));
        fragment.addDatum(datum(10, 0.005, 12.0, 2));
        fragment.addDatum(datum(10, 45.5, -122.6, 3));
        fragment.addDatum(datum(20, 45.5, -122.6, 4));
        fragment.addDatum(datum(20, 46.0, -122.0, 5));
        assertEquals(3, map.getMarkers().size());
        String shared = snippetAt(map, 45.5, -122.6);
        // Two sensors at the same place share one marker, whose snippet holds one block per
        // sensor: its name, a newline, then its time.
        assertTrue(shared, shared.contains("S10\n3.000000s") && shared.contains("S20\n4.000000s"));
        // each new place reframes the camera onto all markers
        assertEquals(23.0025, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-55.3, map.getCameraPosition().target.longitude, 1e-9);

        double[][] track = { {45.5, -122.6}, {46.0, -122.0}, {46.1, -121.0}, {45.9, -120.5}, {46.4, -120.2}, {45.7, -119.9} };
        // track[0] and track[1] were already added for S20 above, so only the remaining four
        // places are added here, with times 6 to 9.
        for (int i = 2; i < track.length; i++) {
            fragment.addDatum(datum(20, track[i][0], track[i][1], 4 + i));
        }

        Spinner selector = activity.findViewById(R.id.map_fragment_sensor_selector);
        // Index 2 is S20 because index 0 is "All Sensors" and index 1 is S10.
        assertEquals("S20", selector.getItemAtPosition(2));
        selector.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // With S20 selected there is one marker per S20 place, six in all, and places that only
        // S10 visited are dropped.
        assertEquals(track.length, map.getMarkers().size());
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        for (int i = 0; i < track.length; i++) {
            // The track appears in order starting from the polyline's second point, so track[i] is
            // compared with point i + 1.
            assertEquals(new LatLng(track[i][0], track[i][1]), line.get(i + 1));
        }
        assertFalse(snippetAt(map, 45.5, -122.6).contains("S10"));
        // snippetAt fails the test if no marker sits at this S20 place.
        snippetAt(map, 46.0, -122.0);

        // Clearing empties the map and leaves only "All Sensors" in the spinner, and a datum added
        // afterwards still shows, so the fragment stays usable.
        fragment.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, map.getMarkers().size());
        assertEquals(1, selector.getCount());
        fragment.addDatum(datum(30, 47.0, -121.0, 6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, map.getMarkers().size());

        ((CompoundButton) activity.findViewById(R.id.main_location_enable)).performClick();
        // Turning location off hides the map and removes its markers, and a later position adds
        // nothing.
        assertEquals(View.GONE, activity.findViewById(R.id.main_map_placeholder).getVisibility());
        assertEquals(0, map.getMarkers().size());
        fix(45.0, -120.0);
        assertEquals(0, map.getMarkers().size());
    }

    private LINC021 startWithLocation(boolean click) {
        // The GPS provider is enabled on the shadow LocationManager so that turning location on
        // has a provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LINC021 activity = startMain();
        if (click) {
            ((CompoundButton) activity.findViewById(R.id.main_location_enable)).performClick();
        }
        // the fragment polls until laid out before asking for its map
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    private static String snippetAt(GoogleMap map, double lat, double lon) {
        for (Marker marker : map.getMarkers()) {
            // Exact double comparison works because marker positions come from the same literals
            // the tests pass in.
            if (marker.getPosition().latitude == lat && marker.getPosition().longitude == lon) {
                return marker.getSnippet();
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no marker at " + lat + "," + lon);
        return null;
    }

    private static SensorDatum datum(int serial, double lat, double lon, float time) {
        SensorDatum datum = new SensorDatum();
        datum.canId = 1;
        datum.serialNumber = serial;
        // The name "S" + serial, such as S20, is what the spinner entries and snippet headers
        // show, and canId is always 1.
        datum.sensorName = "S" + serial;
        datum.latitude = lat;
        datum.longitude = lon;
        datum.time = time;
        return datum;
    }
}
