/*
 * Column names for the tab-separated sensor log, shared by SensorLogWriter, which writes them as
 * the header row, and SensorLogReader, which finds each column by these names.
 */
package com.pelvevan.linc.core.sensor;

public class SensorLogColumns {

    /**
     * Seconds since the writer started, written with three decimals.
     */
    public static final String COLUMN_TIME = "time";
    /**
     * Device uptime in milliseconds when the datum was created.
     */
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_CANID = "canid";
    public static final String COLUMN_SERIAL = "serial";
    public static final String COLUMN_SENSOR_NAME = "sensor_name";
    /**
     * Each channel has four columns: active, name, value and unit.
     */
    public static final String COLUMN_CHANNEL_1_ACTIVE = "channel1_active";
    public static final String COLUMN_CHANNEL_1_NAME = "channel1_name";
    public static final String COLUMN_CHANNEL_1_VALUE = "channel1_value";
    public static final String COLUMN_CHANNEL_1_UNIT = "channel1_unit";
    public static final String COLUMN_CHANNEL_2_ACTIVE = "channel2_active";
    public static final String COLUMN_CHANNEL_2_NAME = "channel2_name";
    public static final String COLUMN_CHANNEL_2_VALUE = "channel2_value";
    public static final String COLUMN_CHANNEL_2_UNIT = "channel2_unit";
    public static final String COLUMN_CHANNEL_3_ACTIVE = "channel3_active";
    public static final String COLUMN_CHANNEL_3_NAME = "channel3_name";
    public static final String COLUMN_CHANNEL_3_VALUE = "channel3_value";
    public static final String COLUMN_CHANNEL_3_UNIT = "channel3_unit";
    /**
     * Written as 0 when no location is known.
     */
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
}
