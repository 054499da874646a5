// Stand-in for the other project's UartPacket class, written for this app over android.bluetooth.
package com.adafruit.bluefruit.le.connect.ble;

/**
 * One value received on a peripheral's UART, tagged with the peripheral's identifier.
 */
public class UartPacket {
    private final String peripheralId;
    private final byte[] data;

    public UartPacket(String peripheralId, byte[] data) {
        this.peripheralId = peripheralId;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getPeripheralId() {
        return peripheralId;
    }
}
