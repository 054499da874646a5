/*
 * Checks the device picker end to end and DeviceListAdapter on its own. The first test grants
 * location permission, seeds one bonded device and one BLE scan result, and lets LINC021 open the
 * picker. It then adds a classic device by broadcast, picks the classic row and later the BLE row,
 * and checks that each pick starts a connection and closes the picker. The second test drives the
 * adapter's section rules directly, then shows that without location permission the connect button
 * asks for it instead of opening the picker.
 */
package com.pelvevan.linc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.adafruit.bluefruit.le.connect.ble.central.BlePeripheral;
import com.pelvevan.linc.core.bluetooth.BluetoothConnectionManager;
import com.pelvevan.linc.core.bluetoothui.BluetoothClassicDevice;
import com.pelvevan.linc.core.bluetoothui.BluetoothLowEnergyDevice;
import com.pelvevan.linc.core.bluetoothui.DeviceListActivity;
import com.pelvevan.linc.core.bluetoothui.DeviceListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends LincTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // Names set on the shadow show up in the rows as name, newline, address.
        shadowOf(device).setName(name);
        return device;
    }

    private static List<String> rows(RecyclerView list) {
        // An exact 480 by 4000 pixel layout binds a view holder for every row; a row not laid out
        // would have no holder and the lookup below would fail on null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row's item view is expected to be a single TextView.
            rows.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        return rows;
    }

    @Test
    public void pickerListsDevicesAndPickingConnects() throws Exception {
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:00:00:00:00:01", "Paired")));
        BluetoothDevice ble = device("00:00:00:00:00:03", "Ble");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(ble, null, -50, 0));
        LINC021 main = Robolectric.buildActivity(LINC021.class).setup().get();
        // With permission granted, LINC021 opens the picker at start; the connect button must open
        // the same component.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        main.findViewById(R.id.button_connect).performClick();
        assertEquals(pick.getComponent(), shadowOf(main).getNextStartedActivity().getComponent());

        List<BluetoothConnectionManager.Status> seen = new ArrayList<>();
        // Records every connection status from here on; the first must be Connecting.
        BluetoothConnectionManager.getInstance().addStatusListener(seen::add);
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        // The broadcast reaches the picker's receiver only after the main looper runs; the device
        // is not bonded, so it lands under Other devices.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:02", "Classic")));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.findViewById(R.id.device_list);
        assertEquals(Arrays.asList("Paired devices", "Paired\n00:00:00:00:00:01", "Other devices",
                "Classic\n00:00:00:00:00:02", "BLE devices", "Ble\n00:00:00:00:00:03"), rows(list));

        // Row 3 is the classic device; picking it stores its address under BT_Address in the
        // LRHPrefs preferences.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00:00:00:02", app.getSharedPreferences("LRHPrefs", 0).getString("BT_Address", null));
        assertEquals(BluetoothConnectionManager.Status.Connecting, seen.get(0));
        assertTrue(picker.isFinishing());
        // every device shares the shadow socket: ending its stream ends the client's thread
        shadowOf(ble.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().close();

        // A fresh picker gets no discovery broadcast this time; the BLE device is still expected
        // at row 5.
        picker = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        list = picker.findViewById(R.id.device_list);
        assertEquals("Ble\n00:00:00:00:00:03", rows(list).get(5));
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        // Picking it makes exactly one GATT connection on that device.
        assertEquals(1, shadowOf(ble).getBluetoothGatts().size());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void adapterSectionRulesAndPermission() {
        // Any selection fails the test, since only rendering is checked here.
        DeviceListAdapter deviceAdapter = new DeviceListAdapter(app.getResources(), d -> fail());
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(deviceAdapter);
        deviceAdapter.setScanningForBle();
        deviceAdapter.setScanningForBtClassic();
        // Sections keep a fixed order, Other devices before BLE devices, whatever order they are
        // set in, and the paired section is absent until set.
        assertEquals(Arrays.asList("Other devices", "Scanning…", "BLE devices", "Scanning…"), rows(list));
        BluetoothDevice ble = device("00:00:00:00:00:0B", "B1");
        deviceAdapter.addAvailableBleDevice(new BluetoothLowEnergyDevice(new BlePeripheral(new ScanResult(ble, null, -60, 0))));
        deviceAdapter.addAvailableBleDevice(new BluetoothLowEnergyDevice(
                new BlePeripheral(new ScanResult(device("00:00:00:00:00:0C", "C"), null, -60, 0))));
        // Paired devices set last still appear first.
        deviceAdapter.setPairedDevices(Collections.singletonList(new BluetoothClassicDevice(device("00:00:00:00:00:0A", "A"))));
        assertEquals(Arrays.asList("Paired devices", "A\n00:00:00:00:00:0A", "Other devices", "Scanning…",
                "BLE devices", "B1\n00:00:00:00:00:0B", "C\n00:00:00:00:00:0C"), rows(list));

        // A second result for the same device with a new signal and time adds no row and keeps the
        // order.
        deviceAdapter.addAvailableBleDevice(new BluetoothLowEnergyDevice(new BlePeripheral(new ScanResult(ble, null, -40, 1))));
        assertEquals(7, deviceAdapter.getItemCount());
        assertEquals(Arrays.asList("B1\n00:00:00:00:00:0B", "C\n00:00:00:00:00:0C"), rows(list).subList(5, 7));

        // When done, an empty classic section shows No devices found, while a BLE section with
        // devices drops its scanning row.
        deviceAdapter.setBleScanComplete();
        deviceAdapter.setBtClassicScanComplete();
        assertEquals(Arrays.asList("Other devices", "No devices found", "BLE devices", "B1\n00:00:00:00:00:0B"),
                rows(list).subList(2, 6));

        LINC021 main = startMain();
        // Drops the activities started during launch so only the click is checked.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.button_connect).performClick();
        // No location permission here, so the click requests it and starts nothing.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
