/*
 * Records sensor datums and location updates as rows of a tab-separated file: first a header row,
 * then one row per event. The constructor opens the file, writes the header, notes the start time
 * and, depending on its flags, subscribes to SensorLincClient and LincLocationManager. Sensor
 * datums and location changes both end in writeDataRow, which stamps each row with the seconds
 * since start and the last known location. close() unsubscribes, closes the file and nulls
 * fileWriter so later rows are skipped, and it deletes the file if no data row was ever written.
 */
package com.pelvevan.linc.core.sensor;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.pelvevan.linc.core.location.LincLocationManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import static com.pelvevan.linc.core.sensor.SensorLogColumns.*;

public class SensorLogWriter implements SensorLincClient.SensorListener {

    private static final String TAG = "SensorLogWriter";

    /**
     * The comparison in onSensorDatumReceived is strictly greater than, so with 0 a second datum
     * in the same uptime millisecond as the last write is dropped.
     */
    private static final long WRITE_THRESHOLD_MSEC = 0;

    private File file;
    private Context context;
    private FileWriter fileWriter;
    private long startTime;
    /**
     * Starting at 0 lets the first datum pass, because uptime is already past zero.
     */
    private long lastWrite = 0;
    private Location lastLocation = null;
    /**
     * Set by any data row, including rows from location changes; close() deletes the file when it
     * is still false.
     */
    private boolean hasLoggedData = false;
    private boolean subscribeSensors;
    private boolean subscribeLocation;

    /**
     * Subscribes to both sensor data and location updates.
     */
    public SensorLogWriter(File file, Context context) throws IOException {
        this(file, context, true, true);
    }

    public SensorLogWriter(File file, Context context, boolean subscribeSensors, boolean subscribeLocation) throws IOException {
        this.file = file;
        this.context = context;
        this.subscribeSensors = subscribeSensors;
        this.subscribeLocation = subscribeLocation;

        // FileWriter replaces any existing contents of the file. The header is written before the
        // subscriptions start, so no data row can come before it.
        fileWriter = new FileWriter(file);
        writeHeaderRow();
        startTime = SystemClock.uptimeMillis();
        if (subscribeSensors) SensorLincClient.getInstance(context).addListener(this);
        if (subscribeLocation) LincLocationManager.getInstance(context).subscribe(locationListener);
    }

    public void close() throws IOException {
        Log.d(TAG, "closing");
        // Both sources are unsubscribed even if the constructor skipped one. A sensor row already
        // posted to the main thread can still arrive afterwards, and the null check in
        // writeDataRow skips it.
        LincLocationManager.getInstance(context).unsubscribe(locationListener);
        SensorLincClient.getInstance(context).removeListener(this);
        fileWriter.close();
        fileWriter = null;
        Log.d(TAG, "closed");
        // The file then holds only the header row.
        if (!hasLoggedData) {
            boolean result = file.delete();
            if (result) {
                Log.d(TAG, "deleted empty log file");
            }
            else {
                Log.w(TAG, "problem deleting empty log file");
            }
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * A location change writes a row of its own with no sensor fields: canId and serial 0, an
     * empty name and all channels inactive. The stored location is also used by later sensor rows.
     */
    private LincLocationManager.LincLocationListener locationListener = new LincLocationManager.LincLocationListener() {
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged");
            lastLocation = location;
            SensorDatum datum = new SensorDatum();
            datum.timestamp = SystemClock.uptimeMillis();
            datum.latitude = lastLocation.getLatitude();
            datum.longitude = lastLocation.getLongitude();
            writeDataRow(datum);
        }

        public void onLocationUpdatesEnabled() {
        }

        // Rows written after updates are disabled record 0 for latitude and longitude.
        public void onLocationUpdatesDisabled() {
            lastLocation = null;
        }
    };

    /**
     * lastWrite only moves forward when a row is actually written.
     */
    public void onSensorDatumReceived(SensorDatum datum) {
        long time = SystemClock.uptimeMillis();
        if (time - lastWrite > WRITE_THRESHOLD_MSEC) {
            writeDataRow(datum);
            lastWrite = time;
        }
    }

    private void writeDataRow(SensorDatum datum) {
        // Example: 12345 ms after start gives 12.345 seconds.
        float time = (SystemClock.uptimeMillis() - startTime) / 1000.0f;
        writeDataRow(datum, time);
    }

    /**
     * Synchronized so that rows from the sensor path and the location path cannot interleave
     * within the file. It is public so callers can supply their own time value.
     */
    public synchronized void writeDataRow(SensorDatum datum, float time) {
        if (fileWriter == null) {
            Log.d(TAG, "no filewriter, skipping");
            return;
        }

        hasLoggedData = true;

        try {
            // Locale.US keeps the decimal point a dot, which Float.valueOf in SensorLogReader
            // needs.
            fileWriter.write(String.format(Locale.US, "%.3f", time));
            delim();
            fileWriter.write(String.format("%d", datum.timestamp));
            delim();
            fileWriter.write(String.format("%d", datum.canId));
            delim();
            fileWriter.write(String.format("%d", datum.serialNumber));
            delim();
            // A null name writes an empty field, which the reader returns as an empty string.
            if (datum.sensorName != null) {
                fileWriter.write(datum.sensorName);
            }
            delim();
            for (int i = 0; i < 3; i++) {
                // Each channel takes exactly four fields either way: active gets "1" or "0", the
                // form the reader tests for, followed by name, value and unit, or by three empty
                // fields.
                fileWriter.write(datum.channels[i].active ? "1" : "0");
                delim();
                if (datum.channels[i].active) {
                    fileWriter.write(datum.channels[i].name);
                    delim();
                    fileWriter.write(Float.toString(datum.channels[i].value));
                    delim();
                    fileWriter.write(datum.channels[i].unit);
                    delim();
                }
                else {
                    delim();
                    delim();
                    delim();
                }
            }
            // Coordinates come from lastLocation, not from the datum's own latitude and longitude
            // fields. Longitude ends the row with no tab after it.
            if (lastLocation != null) {
                fileWriter.write(Double.toString(lastLocation.getLatitude()));
                delim();
                fileWriter.write(Double.toString(lastLocation.getLongitude()));
            }
            else {
                fileWriter.write(Double.toString(0));
                delim();
                fileWriter.write(Double.toString(0));
            }
            lineBreak();

        } catch (IOException e) {
            Log.e(TAG, "error writing to log", e);
        }
    }

    /**
     * The order here must match the field order of writeDataRow, because the reader pairs each
     * header name with the data in that position.
     */
    private void writeHeaderRow() throws IOException {
        fileWriter.write(COLUMN_TIME);
        delim();
        fileWriter.write(COLUMN_TIMESTAMP);
        delim();
        fileWriter.write(COLUMN_CANID);
        delim();
        fileWriter.write(COLUMN_SERIAL);
        delim();
        fileWriter.write(COLUMN_SENSOR_NAME);
        delim();
        fileWriter.write(COLUMN_CHANNEL_1_ACTIVE);
        delim();
        fileWriter.write(COLUMN_CHANNEL_1_NAME);
        delim();
        fileWriter.write(COLUMN_CHANNEL_1_VALUE);
        delim();
        fileWriter.write(COLUMN_CHANNEL_1_UNIT);
        delim();
        fileWriter.write(COLUMN_CHANNEL_2_ACTIVE);
        delim();
        fileWriter.write(COLUMN_CHANNEL_2_NAME);
        delim();
        fileWriter.write(COLUMN_CHANNEL_2_VALUE);
        delim();
        fileWriter.write(COLUMN_CHANNEL_2_UNIT);
        delim();
        fileWriter.write(COLUMN_CHANNEL_3_ACTIVE);
        delim();
        fileWriter.write(COLUMN_CHANNEL_3_NAME);
        delim();
        fileWriter.write(COLUMN_CHANNEL_3_VALUE);
        delim();
        fileWriter.write(COLUMN_CHANNEL_3_UNIT);
        delim();
        fileWriter.write(COLUMN_LAT);
        delim();
        fileWriter.write(COLUMN_LON);
        lineBreak();
    }

    private void delim() throws IOException {
        fileWriter.write("\t");
    }

    private void lineBreak() throws IOException {
        fileWriter.write("\n");
    }
}
