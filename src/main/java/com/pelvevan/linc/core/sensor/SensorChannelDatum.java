package com.pelvevan.linc.core.sensor;

/**
 * Encapsulates data for a single sensor channel.
 */
public class SensorChannelDatum {
    /**
     * Scaled value derived from rawValue; stays 0 when the channel is inactive.
     */
    public float value;
    public int rawValue;
    public String name;
    public String unit;
    public boolean active;
}
