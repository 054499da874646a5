// Stand-in for the other project's BlePeripheralUart class, written for this app over
// android.bluetooth.
package com.adafruit.bluefruit.le.connect.ble.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.adafruit.bluefruit.le.connect.ble.UartPacketManagerBase;

import java.util.UUID;

/**
 * The Nordic UART service of a connected peripheral: values notified on TX go to a packet
 * manager, and writes go to RX.
 */
public class BlePeripheralUart {
    private static final String TAG = "BlePeripheralUart";
    private static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID UART_TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");

    private final BlePeripheral blePeripheral;
    private volatile BluetoothGattCharacteristic rxCharacteristic;

    public BlePeripheralUart(BlePeripheral blePeripheral) {
        this.blePeripheral = blePeripheral;
    }

    public String getName() {
        return blePeripheral.getName();
    }

    public String getIdentifier() {
        return blePeripheral.getIdentifier();
    }

    /**
     * Needs discovered services. The handler gets GATT_SUCCESS once notifications are requested,
     * or GATT_FAILURE if the service or one of its characteristics is missing.
     */
    public void uartEnable(UartPacketManagerBase packetManager, BlePeripheral.CompletionHandler completionHandler) {
        BluetoothGattService service = blePeripheral.getService(UART_SERVICE_UUID);
        BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(UART_TX_UUID);
        BluetoothGattCharacteristic rx = service == null ? null : service.getCharacteristic(UART_RX_UUID);

        int status = BluetoothGatt.GATT_FAILURE;
        if (tx != null && rx != null) {
            rxCharacteristic = rx;
            final String identifier = getIdentifier();
            if (!blePeripheral.enableNotify(tx, value -> packetManager.onRxDataReceived(value, identifier))) {
                Log.w(TAG, "notification request not accepted for " + identifier);
            }
            status = BluetoothGatt.GATT_SUCCESS;
        }
        if (completionHandler != null) {
            completionHandler.completion(status);
        }
    }

    /**
     * Writes data to RX in one write; false if the UART is not enabled or the write did not start.
     */
    public boolean uartSend(byte[] data) {
        BluetoothGattCharacteristic rx = rxCharacteristic;
        return rx != null && blePeripheral.writeCharacteristic(rx, data);
    }
}
