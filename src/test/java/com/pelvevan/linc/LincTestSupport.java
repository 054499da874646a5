package com.pelvevan.linc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvevan.linc.core.ChartColors;
import com.pelvevan.linc.core.bluetooth.BluetoothLeConnectionManager;
import com.pelvevan.linc.core.bluetooth.BluetoothRfcommClient;
import com.pelvevan.linc.core.bluetooth.LincMessageBus;
import com.pelvevan.linc.core.location.LincLocationManager;
import com.pelvevan.linc.core.sensor.SensorLincClient;
import com.pelvevan.linc.core.sensorconfig.SensorConfigManager;

import org.junit.After;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared by the Robolectric tests: the app's singletons outlive one test's Application, so they
 * are dropped after each test; frames are built as a LINC sensor sends them.
 */
public abstract class LincTestSupport {

    @After
    public void resetSingletons() throws Exception {
        Class<?>[] singletons = { SensorLincClient.class, SensorConfigManager.class, LincMessageBus.class,
                BluetoothLeConnectionManager.class, BluetoothRfcommClient.class, LincLocationManager.class };
        for (Class<?> singleton : singletons) {
            setStatic(singleton, "instance", null);
        }
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        Field indexes = ChartColors.class.getDeclaredField("indexes");
        indexes.setAccessible(true);
        ((Map<?, ?>) indexes.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A frame: start byte, CAN id in 3 letter digits, three channels and serial in 4 each, end byte. */
    public static byte[] frame(int canId, int channel1, int channel2, int channel3, int serial) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xF1);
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
            out.write('A' + ((value >> (4 * i)) & 0xF));
        }
    }

    /** Runs the main looper until the condition holds, for work that other threads hand it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
