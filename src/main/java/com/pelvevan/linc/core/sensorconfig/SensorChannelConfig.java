/*
 * Holds one channel's enable flag, name, gain, offset and unit.
 */
package com.pelvevan.linc.core.sensorconfig;

public class SensorChannelConfig {
    public boolean active;
    public String channelName;
    public float gain;
    public float offset;
    public String unit;
}
