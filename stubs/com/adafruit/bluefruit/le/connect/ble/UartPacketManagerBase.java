// Stand-in for the other project's UartPacketManagerBase class, written for this app over
// android.bluetooth.
package com.adafruit.bluefruit.le.connect.ble;

import android.content.Context;

/**
 * Turns received UART values into packets for a listener.
 */
public abstract class UartPacketManagerBase {

    public interface Listener {
        void onUartPacket(UartPacket packet);
    }

    private final Listener listener;

    /**
     * The context is accepted for the callers' sake; nothing here keeps it.
     */
    protected UartPacketManagerBase(Context context, Listener listener) {
        this.listener = listener;
    }

    /**
     * Wraps a copy of one received value as a packet and hands it to the listener on the calling
     * thread. A null value becomes an empty packet.
     */
    public void onRxDataReceived(byte[] data, String peripheralId) {
        if (listener != null) {
            byte[] copy = data == null ? new byte[0] : data.clone();
            listener.onUartPacket(new UartPacket(peripheralId, copy));
        }
    }
}
