// Stand-in for the other project's BlePeripheral class, written for this app over
// android.bluetooth.
package com.adafruit.bluefruit.le.connect.ble.central;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A scanned BLE device and its GATT connection. Connection changes are sent as local broadcasts
 * that carry the device address.
 */
@SuppressLint("MissingPermission")
public class BlePeripheral {

    public interface CompletionHandler {
        void completion(int status);
    }

    /** Receives each new value of a characteristic whose notifications were enabled. */
    interface NotifyHandler {
        void onNotify(byte[] value);
    }

    private static final String ACTION_CONNECTING = "com.adafruit.bluefruit.bleperipheral.connecting";
    private static final String ACTION_CONNECTED = "com.adafruit.bluefruit.bleperipheral.connected";
    private static final String ACTION_DISCONNECTED = "com.adafruit.bluefruit.bleperipheral.disconnected";
    private static final String EXTRA_DEVICE_ADDRESS = "com.adafruit.bluefruit.bleperipheral.extra_deviceAddress";
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final ScanResult scanResult;
    private final Map<UUID, NotifyHandler> notifyHandlers = new ConcurrentHashMap<>();
    private volatile Context context;
    private volatile BluetoothGatt gatt;
    private volatile CompletionHandler discoverHandler;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                if (BlePeripheral.this.gatt == gatt) {
                    BlePeripheral.this.gatt = null;
                }
                notifyHandlers.clear();
                broadcast(ACTION_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            CompletionHandler handler = discoverHandler;
            discoverHandler = null;
            if (handler != null) {
                handler.completion(status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onValue(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onValue(characteristic, value);
        }
    };

    public BlePeripheral(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    /** The device's address. */
    public String getIdentifier() {
        return scanResult.getDevice().getAddress();
    }

    /**
     * The device's name, else the name in the scan record; null when neither is known.
     */
    public String getName() {
        String name = null;
        try {
            name = scanResult.getDevice().getName();
        } catch (SecurityException e) {
            // Without the connect permission only the scan record's name is available.
        }
        if (name == null && scanResult.getScanRecord() != null) {
            name = scanResult.getScanRecord().getDeviceName();
        }
        return name;
    }

    public void connect(Context context) {
        this.context = context;
        broadcast(ACTION_CONNECTING);
        gatt = scanResult.getDevice().connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        BluetoothGatt gatt = this.gatt;
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * The handler gets the discovery status, or GATT_FAILURE if discovery could not start.
     */
    public void discoverServices(CompletionHandler handler) {
        BluetoothGatt gatt = this.gatt;
        discoverHandler = handler;
        if ((gatt == null || !gatt.discoverServices()) && discoverHandler == handler) {
            discoverHandler = null;
            if (handler != null) {
                handler.completion(BluetoothGatt.GATT_FAILURE);
            }
        }
    }

    BluetoothGattService getService(UUID uuid) {
        BluetoothGatt gatt = this.gatt;
        return gatt == null ? null : gatt.getService(uuid);
    }

    /**
     * Routes the characteristic's changes to handler and asks the peripheral to notify them.
     * Returns false if a request was not accepted.
     */
    @SuppressWarnings("deprecation")
    boolean enableNotify(BluetoothGattCharacteristic characteristic, NotifyHandler handler) {
        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return false;
        }
        notifyHandlers.put(characteristic.getUuid(), handler);
        boolean accepted = gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD_UUID);
        if (cccd != null) {
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // This stub sends the descriptor write straight to BluetoothGatt, while the library's
            // BlePeripheral puts GATT operations in a queue and starts each one only after the
            // previous one completes. Android lets only one GATT request be pending at a time, so
            // here writeDescriptor and writeCharacteristic return false while another request is
            // still in flight.
            accepted &= gatt.writeDescriptor(cccd);
        }
        return accepted;
    }

    @SuppressWarnings("deprecation")
    boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return false;
        }
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    private void onValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        NotifyHandler handler = notifyHandlers.get(characteristic.getUuid());
        if (handler != null) {
            handler.onNotify(value);
        }
    }

    private void broadcast(String action) {
        Context context = this.context;
        if (context != null) {
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, getIdentifier());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
