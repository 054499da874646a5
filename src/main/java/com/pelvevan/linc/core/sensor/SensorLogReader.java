/*
 * Parses a tab-separated log of the kind SensorLogWriter produces back into SensorDatum objects.
 * The first line is the header: getHeaderIndexes looks up each name in COLUMNS and stores its
 * position in the static COLUMN_INDEXES array. The row loop then reads by fixed slot: 0 to 4 for
 * the plain fields, 5 to 16 for the channels and 17 to 18 for location. A missing column gets
 * index -1, and the typed getters turn any out-of-range index into 0 or null, so a log without a
 * column still parses. A read or number-format error on any line discards the whole result and
 * returns null.
 */
package com.pelvevan.linc.core.sensor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import static com.pelvevan.linc.core.sensor.SensorLogColumns.*;

/** Utility class for reading sensor log files */
public class SensorLogReader {

    private static final String TAG = "SensorLogReader";

    /**
     * Returns null when the file cannot be opened, is empty, or has a line that fails to parse; a
     * file with only a header gives an empty array.
     */
    public static SensorDatum[] readFile(File path) {
        FileReader fileReader;
        try {
            fileReader = new FileReader(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        BufferedReader in = new BufferedReader(fileReader);

        ArrayList<SensorDatum> data = new ArrayList<SensorDatum>();

        try {
            String line = in.readLine();
            // Returning here still runs the finally block, which closes the reader.
            if (line == null) return null;
            String[] headers = line.split("\t");
            getHeaderIndexes(headers);

            // Read each line, parse values, and add a SensorDatum to the result list
            while ((line = in.readLine()) != null) {
                String[] cols = line.split("\t");
                SensorDatum datum = new SensorDatum();

                datum.time = getFloat(COLUMN_INDEXES[0], cols);
                datum.timestamp = getLong(COLUMN_INDEXES[1], cols);
                datum.canId = getInt(COLUMN_INDEXES[2], cols);
                datum.serialNumber = getInt(COLUMN_INDEXES[3], cols);
                datum.sensorName = getString(COLUMN_INDEXES[4], cols);

                // index walks the COLUMN_INDEXES slots, and each channel owns the four slots from
                // 5 + 4 * i. Example: the second channel (i = 1) has active at 9, name at 10,
                // value at 11 and unit at 12. Both branches advance by four, so the next channel
                // starts at its own active slot.
                int index = 5;
                for (int i = 0; i < 3; i++) {
                    // A missing column reads as 0 and marks the channel inactive; an empty or
                    // non-numeric field throws NumberFormatException and aborts the whole read.
                    boolean active = getInt(COLUMN_INDEXES[index], cols) == 1;
                    datum.channels[i].active = active;
                    if (active) {
                        index++;
                        // Inactive channels keep the SensorChannelDatum defaults: value 0, name
                        // and unit null.
                        datum.channels[i].name = getString(COLUMN_INDEXES[index], cols);
                        index++;
                        datum.channels[i].value = getFloat(COLUMN_INDEXES[index], cols);
                        index++;
                        datum.channels[i].unit = getString(COLUMN_INDEXES[index], cols);
                        index++;
                    }
                    else {
                        index += 4;
                    }
                }

                // The location slots are fixed at 17 and 18, which is also where index stands
                // after three channels (5 + 3 * 4 = 17).
                datum.latitude = getDouble(COLUMN_INDEXES[17], cols);
                datum.longitude = getDouble(COLUMN_INDEXES[18], cols);

                data.add(datum);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error reading log file: " + path.getAbsolutePath(), e);
            return null;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error parsing values from log file: " + path.getAbsolutePath(), e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Log.w(TAG, "Error closing log file: " + path.getAbsolutePath(), e);
            }
        }

        return data.toArray(new SensorDatum[data.size()]);
    }

    /**
     * Overwrites the static COLUMN_INDEXES, so each readFile call replaces the mapping left by the
     * previous file.
     */
    private static void getHeaderIndexes(String[] headers) {
        for (int i = 0; i < COLUMNS.length; i++) {
            COLUMN_INDEXES[i] = getIndex(COLUMNS[i], headers);
        }
    }

    /**
     * If a header name repeats, the first match wins; -1 means the column is absent.
     */
    private static int getIndex(String header, String[] headers) {
        for (int i = 0; i < headers.length; i++) {
            if (header.equals(headers[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * split("\t") drops trailing empty fields, so a short row yields 0 for the missing tail, while
     * a present but empty field reaches Float.valueOf and throws.
     */
    private static float getFloat(int index, String[] cols) throws NumberFormatException {
        if (index < 0 || index >= cols.length) {
            return 0;
        }

        return Float.valueOf(cols[index]);
    }

    /**
     * A present but empty field is returned as an empty string, not null.
     */
    private static String getString(int index, String[] cols) throws NumberFormatException {
        if (index < 0 || index >= cols.length) {
            return null;
        }

        return cols[index];
    }

    private static double getDouble(int index, String[] cols) throws NumberFormatException {
        if (index < 0 || index >= cols.length) {
            return 0;
        }

        return Double.valueOf(cols[index]);
    }

    private static int getInt(int index, String[] cols) throws NumberFormatException {
        if (index < 0 || index >= cols.length) {
            return 0;
        }

        return Integer.valueOf(cols[index]);
    }

    private static long getLong(int index, String[] cols) throws NumberFormatException {
        if (index < 0 || index >= cols.length) {
            return 0;
        }

        return Long.valueOf(cols[index]);
    }

    /**
     * The position of each name here is its slot number in COLUMN_INDEXES, which readFile reads by
     * fixed number, so reordering this list changes which value goes into which field.
     */
    public static final String[] COLUMNS = {
            COLUMN_TIME,
            COLUMN_TIMESTAMP,
            COLUMN_CANID,
            COLUMN_SERIAL,
            COLUMN_SENSOR_NAME,
            COLUMN_CHANNEL_1_ACTIVE,
            COLUMN_CHANNEL_1_NAME,
            COLUMN_CHANNEL_1_VALUE,
            COLUMN_CHANNEL_1_UNIT,
            COLUMN_CHANNEL_2_ACTIVE,
            COLUMN_CHANNEL_2_NAME,
            COLUMN_CHANNEL_2_VALUE,
            COLUMN_CHANNEL_2_UNIT,
            COLUMN_CHANNEL_3_ACTIVE,
            COLUMN_CHANNEL_3_NAME,
            COLUMN_CHANNEL_3_VALUE,
            COLUMN_CHANNEL_3_UNIT,
            COLUMN_LAT,
            COLUMN_LON,
    };

    /**
     * Filled by getHeaderIndexes on each read; -1 marks a column missing from the header.
     */
    public static final int[] COLUMN_INDEXES = new int[COLUMNS.length];
}
