/*
 * Describes one sensor by CAN id and serial number, with a display name and per-channel settings.
 * Gson fills it through the empty constructor, and the two-argument constructor builds a fresh
 * default.
 */
package com.pelvevan.linc.core.sensorconfig;

public class SensorConfig {
    public int canId;
    public int serialNumber;
    public String sensorName;
    public SensorChannelConfig[] channels;

    public SensorConfig() {
    }

    public SensorConfig(int canId, int serialNumber) {
        this.canId = canId;
        this.serialNumber = serialNumber;
        this.sensorName = uniqueId(canId, serialNumber);
        // Always three channels, all inactive, with gain and offset 0 and null name and unit.
        this.channels = new SensorChannelConfig[3];
        for (int i = 0; i < 3; i++) {
            this.channels[i] = new SensorChannelConfig();
            this.channels[i].active = false;
        }
    }

    public static String uniqueId(int canId, int serialNumber) {
        // For example, canId 5 and serialNumber 1234 give "5:1234", which is the default name and
        // the stored-config key.
        return String.format("%d:%d", canId, serialNumber);
    }
}
