/*
 * Manages Bluetooth LE peripherals that talk over a UART service and turns their incoming bytes
 * into decoded messages. connectToDevice records a peripheral and starts its connection. A local
 * broadcast receiver waits for the connected action and runs service discovery; on success it
 * wraps the peripheral as a UART peripheral enabled on the shared UartPacketManager. Packets from
 * that manager reach uartListener, which rebuilds frames per peripheral id between the start and
 * end bytes, decodes them with LincBluetoothDecoder and posts each valid result to LincMessageBus.
 * getInstance returns null until init is called.
 */
package com.pelvevan.linc.core.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adafruit.bluefruit.le.connect.ble.UartPacket;
import com.adafruit.bluefruit.le.connect.ble.UartPacketManagerBase;
import com.adafruit.bluefruit.le.connect.ble.central.BlePeripheral;
import com.adafruit.bluefruit.le.connect.ble.central.BlePeripheralUart;
import com.adafruit.bluefruit.le.connect.ble.central.UartPacketManager;
import com.adafruit.bluefruit.le.connect.mqtt.MqttManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class BluetoothLeConnectionManager {
    private final List<BlePeripheral> blePeripherals = new ArrayList<>();
    /**
     * Filled only by setupUart after successful service discovery; these are the peripherals that
     * UART is enabled on.
     */
    public final List<BlePeripheralUart> uartPeripherals = new ArrayList<>();

    private static BluetoothLeConnectionManager instance = null;
    private Context context;

    private final UartPacketManagerBase.Listener uartListener = new UartPacketManagerBase.Listener() {

        // Partial-frame state for one peripheral: the bytes collected so far and the index of the
        // next free slot.
        class DeviceBuffer {
            private byte[] messageFrameBuffer = new byte[1024];
            private int lastMessageByteIndex = 0;
        }

        // Keyed by peripheral id so interleaved packets from different peripherals never mix into
        // one frame.
        private Map<String, DeviceBuffer> deviceBuffers = new HashMap<>();

        @Override
        public void onUartPacket(UartPacket packet) {

            byte[] buffer = packet.getData();
            int bytes = packet.getData().length;

            DeviceBuffer deviceBuffer = deviceBuffers.get(packet.getPeripheralId());
            if (deviceBuffer == null) {
                deviceBuffer = new DeviceBuffer();
                deviceBuffers.put(packet.getPeripheralId(), deviceBuffer);
            }

            // A packet that starts with the start byte (0xF1) drops any unfinished frame; a start
            // byte later in the packet does not reset the frame.
            if (bytes > 0 && unsignedByte(buffer[0]) == LincBluetoothDecoder.FRAME_START) {
                deviceBuffer.lastMessageByteIndex = 0;
            }

            // Example: a 21-byte frame arriving as 12 then 9 bytes. The first packet starts with
            // 0xF1, so the index resets and ends at 12. The second appends up to index 21, and its
            // last byte is 0xF2, so decodeMessage gets the buffer with length 21 and the index
            // returns to 0.
            for (int i = 0; i < bytes; i++) {
                // When 1024 bytes pile up without an end byte, the partial frame is discarded and
                // the rest of this packet is skipped.
                if (deviceBuffer.lastMessageByteIndex >= deviceBuffer.messageFrameBuffer.length) {
                    deviceBuffer.lastMessageByteIndex = 0;
                    break;
                }

                deviceBuffer.messageFrameBuffer[deviceBuffer.lastMessageByteIndex] = buffer[i];
                deviceBuffer.lastMessageByteIndex++;

                if (unsignedByte(buffer[i]) == LincBluetoothDecoder.FRAME_END) {

                    // Only the first lastMessageByteIndex bytes are current; bytes past that are
                    // left over from earlier frames.
                    LincBluetoothMessage lincMessage = LincBluetoothDecoder.decodeMessage(deviceBuffer.messageFrameBuffer, deviceBuffer.lastMessageByteIndex);
                    if (lincMessage != null) {
                        LincMessageBus.getInstance().onLincMessageReceived(lincMessage);
                    }

                    // Reset after every end byte, whether or not decoding succeeded, so the next
                    // byte starts a new frame.
                    deviceBuffer.lastMessageByteIndex = 0;
                }
            }
        }
    };

    /**
     * Passed to uartEnable; it only logs the resulting status.
     */
    private final BlePeripheral.CompletionHandler completionHandler = new BlePeripheral.CompletionHandler() {
        @Override
        public void completion(int status) {
            Log.d(TAG, "completion: " + status);
        }
    };

    /**
     * Given to MqttManager, which is in turn handed to UartPacketManager; every callback here only
     * logs.
     */
    private final MqttManager.MqttManagerListener mqttManagerListener = new MqttManager.MqttManagerListener() {
        @Override
        public void onMqttConnected() {
            Log.d(TAG, "onMqttConnected");
        }

        @Override
        public void onMqttDisconnected() {
            Log.d(TAG, "onMqttDisconnected");
        }

        @Override
        public void onMqttMessageArrived(String topic, @NonNull MqttMessage mqttMessage) {
            Log.d(TAG, "onMqttMessageArrived: " + topic);
        }
    };

    private static final String TAG = "BleConnMgr";
    private MqttManager mqttManager;
    private UartPacketManager uartPacketManager;

    private BluetoothLeConnectionManager(Context context) {
        this.context = context;

        // Created before the packet manager because it is one of that manager's constructor
        // arguments.
        mqttManager = new MqttManager(context, mqttManagerListener);
        registerGattReceiver(context);

        boolean logIncoming = false;
        uartPacketManager = new UartPacketManager(context, uartListener, logIncoming, mqttManager);
    }

    public static void init(Context context) {
        // Later calls keep the first instance and ignore their context.
        if (instance == null) {
            instance = new BluetoothLeConnectionManager(context);
        }
    }

    public static BluetoothLeConnectionManager getInstance() {
        return instance;
    }

    private void registerGattReceiver(Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.adafruit.bluefruit.bleperipheral.connecting");
        intentFilter.addAction("com.adafruit.bluefruit.bleperipheral.connected");
        intentFilter.addAction("com.adafruit.bluefruit.bleperipheral.disconnected");

        // The receiver acts only on the connected action; connecting and disconnected broadcasts
        // are received and then ignored.
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver, intentFilter);
    }

    public void connectToDevice(BlePeripheral device) {
        // Added before connecting so that the connected broadcast can find the peripheral by
        // identifier; calling twice with the same device adds it twice, and lookups return the
        // first entry.
        blePeripherals.add(device);
        device.connect(context);
    }

    private void setupUart(BlePeripheral blePeripheral) {
        BlePeripheralUart blePeripheralUart = new BlePeripheralUart(blePeripheral);
        uartPeripherals.add(blePeripheralUart);

        // Enabling UART on the shared packet manager is what routes this peripheral's incoming
        // data to uartListener.
        blePeripheralUart.uartEnable(uartPacketManager, completionHandler);

    }

    public void sendUartMessage(BlePeripheralUart peripheral, String message) {
        Log.d(TAG, "sending UART message (" + message + ") to peripheral (" + peripheral.getName() + ")");
        uartPacketManager.send(peripheral, message);
    }

    public void disconnect() {
        // Disconnects every peripheral ever passed to connectToDevice; none is removed from
        // blePeripherals or uartPeripherals.
        for (BlePeripheral blePeripheral : blePeripherals) {
            blePeripheral.disconnect();
        }
    }

    @Nullable
    private BlePeripheral getPeripheralWithIdentifier(@NonNull String identifier) {

        BlePeripheral result = null;
        // The result == null condition stops the loop at the first match; null is returned when no
        // peripheral has the identifier.
        for (int i = 0; i < blePeripherals.size() && result == null; i++) {
            BlePeripheral blePeripheral = blePeripherals.get(i);
            if (identifier.equals(blePeripheral.getIdentifier())) {
                result = blePeripheral;
            }
        }

        return result;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String identifier = intent.getStringExtra("com.adafruit.bluefruit.bleperipheral.extra_deviceAddress");

            // Peripherals that were not added through connectToDevice are ignored with a warning.
            final BlePeripheral blePeripheral = getPeripheralWithIdentifier(identifier);
            if (blePeripheral != null) {
                if ("com.adafruit.bluefruit.bleperipheral.connected".equals(action)) {
                    // Discover services
                    blePeripheral.discoverServices(new BlePeripheral.CompletionHandler() {
                        @Override
                        public void completion(int status) {
                            // Only successful discovery sets up UART; any other GATT status
                            // disconnects the peripheral.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                Log.d(TAG, "discovery finished: " + blePeripheral.getName());
                                setupUart(blePeripheral);

                            } else {
                                Log.d(TAG, "discovery failed: " + blePeripheral.getName());
                                blePeripheral.disconnect();
                            }
                        }
                    });
                }
            } else {
                Log.w(TAG, "ScannerViewModel mGattUpdateReceiver with null peripheral");
            }
        }
    };

    /**
     * Maps a signed byte to 0..255. Example: 0xF1 is stored as -15; -15 & 0x7F is 113, and adding
     * 128 gives 241, which equals FRAME_START.
     */
    private static int unsignedByte(byte b) {

        int i = b;
        if (i < 0) {
            i = (i & 0x7F) + 0x80;
        }
        return i;

    }
}
