/*
 * Connects two shadow BLE peripherals through BluetoothLeConnectionManager, each offering a
 * UART-style service, and feeds each a sensor frame split over several notifications. The packets
 * of the two peripherals are interleaved. The sensor list can only show both readings if each
 * peripheral's partial frame is kept apart until its end byte arrives.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.widget.ListView;

import com.adafruit.bluefruit.le.connect.ble.central.BlePeripheral;
import com.pelvevan.linc.core.bluetooth.BluetoothLeConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleUartTest extends LincTestSupport {

    static UUID uart(int n) {
        // Builds the UUID by putting the digit n into a fixed pattern: 1 is the service, 2 the
        // write characteristic and 3 the notify characteristic.
        return UUID.fromString("6E40000" + n + "-B5A3-F393-E0A9-E50E24DCCA9E");
    }

    /** Connects a shadow peripheral with a UART service through the manager; returns its GATT. */
    static BluetoothGatt connect(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothLeConnectionManager.getInstance().connectToDevice(new BlePeripheral(new ScanResult(device, null, -60, 0)));
        // The manager's connect leaves a GATT on the shadow device; the first one belongs to this
        // call.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(uart(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(uart(2), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(uart(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        // The service is added before the connection change so it is there to be discovered once
        // connected.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the callbacks the connection posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    private static void notify(BluetoothGatt gatt, byte[] frame, int from, int to) {
        BluetoothGattCharacteristic tx = gatt.getService(uart(1)).getCharacteristic(uart(3));
        // Calls the app's GATT callback directly with bytes from to to-1 of the frame, as one
        // packet.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, Arrays.copyOfRange(frame, from, to));
    }

    @Test
    public void framesSplitAcrossPacketsOfTwoPeripheralsShowAsSensors() {
        LINC021 activity = startMain();
        BluetoothGatt first = connect("00:11:22:33:44:01", "LINC0101");
        BluetoothGatt second = connect("00:11:22:33:44:02", "LINC0202");
        assertEquals(2, BluetoothLeConnectionManager.getInstance().uartPeripherals.size());

        // Each frame is 21 bytes: start, 3 CAN digits, 4 per channel and serial, end.
        byte[] a = frame(1, 12345, 650, 0, 101);
        byte[] b = frame(1, 500, 400, 0, 202);
        // Order of completion: peripheral two's frame ends with the fourth notification,
        // peripheral one's with the fifth.
        notify(first, a, 0, 7);
        notify(second, b, 0, 10);
        notify(first, a, 7, 14);
        notify(second, b, 10, 21);
        notify(first, a, 14, 21);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ((ListView) activity.findViewById(R.id.main_sensors_list)).getCount());
        // Serial 202 finished first and is row 0. Channel 1 of 500 reads 5.000 psi and of 12345
        // reads 123.450 psi; channel 2 of 400 reads 0.000 C and of 650 reads 25.000 C.
        assertEquals("1:202 Pressure 5.000 psi Temperature 0.000 C", row(activity, 0));
        assertEquals("1:101 Pressure 123.450 psi Temperature 25.000 C", row(activity, 1));
    }
}
