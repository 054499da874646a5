package com.pelvevan.linc.core.sensor;

/**
 * Encapsulates a single sensor reading.
 * Sensor readings can contain zero or more channels.
 */
public class SensorDatum {
    // The CAN id of the LINC device making the reading
    public int canId;

    // The serial number of the LINC device making the reading
    public int serialNumber;

    // the human readable name of the sensor making this reading
    public String sensorName;

    // The timestamp of the reading
    public long timestamp;

    // The geographic location the reading was taken
    public double latitude;
    public double longitude;

    // The elapsed time since the start of the current recording
    public float time;

    // The readings for each channel
    public SensorChannelDatum[] channels = new SensorChannelDatum[3];

    /**
     * Always fills all three channel slots, so callers can index channels[0..2] without null
     * checks.
     */
    public SensorDatum() {
        for (int i = 0; i < 3; i++) {
            channels[i] = new SensorChannelDatum();
        }
    }

    /**
     * X is elapsed recording time in seconds, and Y is the first channel's scaled value.
     */
    public double getX() {
        return time;
    }

    public double getY() {
        return channels[0].value;
    }
}
