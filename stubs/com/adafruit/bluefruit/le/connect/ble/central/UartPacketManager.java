// Stand-in for the other project's UartPacketManager class, written for this app over
// android.bluetooth.
package com.adafruit.bluefruit.le.connect.ble.central;

import android.content.Context;
import android.util.Log;

import com.adafruit.bluefruit.le.connect.ble.UartPacketManagerBase;
import com.adafruit.bluefruit.le.connect.mqtt.MqttManager;

import java.nio.charset.StandardCharsets;

/**
 * Packet manager for peripherals this app connects to as a central.
 */
public class UartPacketManager extends UartPacketManagerBase {
    private static final String TAG = "UartPacketManager";

    /**
     * The cache flag and the MQTT manager are accepted for the caller's sake; neither is used.
     */
    public UartPacketManager(Context context, UartPacketManagerBase.Listener listener,
                             boolean isPacketCacheEnabled, MqttManager mqttManager) {
        super(context, listener);
    }

    /**
     * Writes the UTF-8 bytes of text to the peripheral's UART RX characteristic in one write.
     */
    public void send(BlePeripheralUart uartPeripheral, String text) {
        if (!uartPeripheral.uartSend(text.getBytes(StandardCharsets.UTF_8))) {
            Log.w(TAG, "write not started for " + uartPeripheral.getIdentifier());
        }
    }
}
