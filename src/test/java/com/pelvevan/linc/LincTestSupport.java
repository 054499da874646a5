/*
 * Base class for the Robolectric tests. Its helpers drive the app from outside: launching LINC021,
 * pushing a sensor message or a GPS fix, reading the map and the sensor rows, building wire frames
 * and waiting on other threads. After each test it clears the app's static singletons and
 * LocalBroadcastManager's instance by reflection and empties ChartColors' index map. The next test
 * then builds them against its own Application.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelvevan.linc.core.ChartColors;
import com.pelvevan.linc.core.bluetooth.BluetoothLeConnectionManager;
import com.pelvevan.linc.core.bluetooth.BluetoothRfcommClient;
import com.pelvevan.linc.core.bluetooth.LincBluetoothMessage;
import com.pelvevan.linc.core.bluetooth.LincMessageBus;
import com.pelvevan.linc.core.location.LincLocationManager;
import com.pelvevan.linc.core.sensor.SensorLincClient;
import com.pelvevan.linc.core.sensorconfig.SensorConfigManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared by the Robolectric tests: the app's singletons outlive one test's Application, so they
 * are dropped after each test; frames are built as a LINC sensor sends them.
 */
public abstract class LincTestSupport {

    @After
    public void resetSingletons() throws Exception {
        // Each class must declare a static field named instance; getDeclaredField throws otherwise
        // and fails the test.
        Class<?>[] singletons = { SensorLincClient.class, SensorConfigManager.class, LincMessageBus.class,
                BluetoothLeConnectionManager.class, BluetoothRfcommClient.class, LincLocationManager.class };
        for (Class<?> singleton : singletons) {
            setStatic(singleton, "instance", null);
        }
        // The support library keeps its own static instance under the field name mInstance.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // The map is cleared in place, since the static field itself is kept.
        Field indexes = ChartColors.class.getDeclaredField("indexes");
        indexes.setAccessible(true);
        ((Map<?, ?>) indexes.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the private static be written; null as the target means a static
        // field.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** LINC021 as the launcher starts it, with Bluetooth on. */
    public static LINC021 startMain() {
        Context app = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on before the activity is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildActivity(LINC021.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** One sensor message through SensorLincClient, delivered on the main thread. */
    public static void feed(int canId, int serial, int channel1, int channel2, int channel3) {
        LincBluetoothMessage message = new LincBluetoothMessage();
        message.canId = canId;
        message.serialNumber = serial;
        message.channel1 = channel1;
        message.channel2 = channel2;
        message.channel3 = channel3;
        // Goes straight to the client, bypassing Bluetooth and frame decoding; idling then runs
        // anything it posted to the main looper.
        SensorLincClient.getInstance(RuntimeEnvironment.getApplication()).onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix through the location shadow; the app asks for updates at most once a second. */
    public static void fix(double latitude, double longitude) {
        // Advancing the clock a second first keeps consecutive fixes at least the 1000 ms apart
        // that the app requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the shadow clock's current time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in map of the activity's LincMapFragment. */
    public static GoogleMap map(FragmentActivity activity) {
        // A one-element array lets the callback store the map; a value is returned only if
        // getMapAsync called back before returning, otherwise null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment_map_placeholder))
                .getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** The visible texts of row i of LINC021's sensor list, joined by spaces. */
    public static String row(LINC021 activity, int i) {
        ListView list = activity.findViewById(R.id.main_sensors_list);
        // getView with no recycled view inflates and binds a fresh row for position i.
        View row = list.getAdapter().getView(i, null, list);
        int[] ids = { R.id.sensor_name, R.id.sensor_output_type, R.id.sensor_output_value, R.id.sensor_output_unit,
                R.id.sensor_output2_type, R.id.sensor_output2_value, R.id.sensor_output2_unit,
                R.id.sensor_output3_type, R.id.sensor_output3_value, R.id.sensor_output3_unit };
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            TextView view = row.findViewById(id);
            // Hidden or empty fields are skipped, so a sensor with fewer outputs yields a shorter
            // string.
            if (view.getVisibility() == View.VISIBLE && view.length() > 0) {
                text.append(text.length() == 0 ? "" : " ").append(view.getText());
            }
        }
        return text.toString();
    }

    /** A frame: start byte, CAN id in 3 letter digits, three channels and serial in 4 each, end byte. */
    public static byte[] frame(int canId, int channel1, int channel2, int channel3, int serial) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xF1);
        // Example: canId 1 with 3 digits writes AAB, and 12345 (0x3039) with 4 digits writes DADJ,
        // so a frame is 21 bytes.
        letters(out, canId, 3);
        letters(out, channel1, 4);
        letters(out, channel2, 4);
        letters(out, channel3, 4);
        letters(out, serial, 4);
        out.write(0xF2);
        return out.toByteArray();
    }

    private static void letters(ByteArrayOutputStream out, int value, int digits) {
        for (int i = digits - 1; i >= 0; i--) {
            // Each 4-bit digit, most significant first, becomes a letter from A for 0 to P for 15;
            // bits above 4 times digits are not written.
            out.write('A' + ((value >> (4 * i)) & 0xF));
        }
    }

    /** Runs the main looper until the condition holds, for work that other threads hand it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a looper pass, about five seconds, before the
        // final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
