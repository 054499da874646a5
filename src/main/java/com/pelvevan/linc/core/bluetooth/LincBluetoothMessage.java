package com.pelvevan.linc.core.bluetooth;

/**
 * Plain old java object (pojo) for a LINC Bluetooth message.
 * Has no business logic
 */
public class LincBluetoothMessage {

    /**
     * Decoded from letter digits: canId has 3 digits (0–4095), the others 4 (0–65535).
     */
    public int canId;
    public int channel1;
    public int channel2;
    public int channel3;
    public int serialNumber;
}
