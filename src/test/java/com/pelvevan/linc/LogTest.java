/*
 * Covers sensor logging. The main screen records to a CSV file in LogManager's directory,
 * LogListActivity lists the logs and replays one on its map, and SensorLogWriter and
 * SensorLogReader are also tested directly. The reader maps columns by header name, gives absent
 * columns their defaults and returns null on a bad value; the log list reports that null as a
 * toast. Recording needs the storage permission, and without it the toggle turns itself back off
 * and no file is made.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.pelvevan.linc.core.location.LincLocationManager;
import com.pelvevan.linc.core.log.LogManager;
import com.pelvevan.linc.core.sensor.SensorDatum;
import com.pelvevan.linc.core.sensor.SensorLogReader;
import com.pelvevan.linc.core.sensor.SensorLogWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LogTest extends LincTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void recordedLogIsListedAndShownOnMap() throws Exception {
        // Granting storage permission up front lets the record toggle start a log; the last test
        // covers the path without it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LINC021 main = startMain();
        CompoundButton record = main.findViewById(R.id.togglerecord);
        record.performClick();
        ((CompoundButton) main.findViewById(R.id.main_location_enable)).performClick();
        fix(45.5, -122.6);
        feed(1, 10, 1234, 0, 0);
        // the writer keeps one reading per millisecond
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        feed(2, 20, 5, 0, 0);
        // The second click stops recording and closes the file.
        record.performClick();

        File[] logs = LogManager.getLogDirectory().listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("LINC\\d+\\.csv"));
        // The stopped recording leaves exactly one file, named LINC followed by digits, with four
        // lines.
        assertEquals(4, Files.readAllLines(logs[0].toPath()).size());

        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        LogListActivity list = Robolectric.buildActivity(LogListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView logList = list.findViewById(R.id.log_list);
        // The new log is the first entry in the list.
        assertEquals(logs[0].getName(), logList.getItemAtPosition(0));
        logList.performItemClick(null, 0, 0);
        // Opening a log shows it on the list screen's map, which needs a second of looper time to
        // be laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, map(list).getMarkers().size());
        Marker marker = map(list).getMarkers().get(0);
        assertEquals(45.5, marker.getPosition().latitude, 0);
        String snippet = marker.getSnippet();
        // Both sensors were read at the same position, so they share one marker, each under its
        // canId:serial heading.
        assertTrue(snippet, snippet.contains("1:10\n") && snippet.contains("12.340000 lb") && snippet.contains("2:20\n"));
    }

    @Test
    public void writerAndReaderAgreeOnColumnsAndRejectBadLogs() throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location is turned on through the singleton without an activity, so the writer has a
        // position to record.
        LincLocationManager.getInstance(app).enableLocation();
        File dir = LogManager.getLogDirectory();
        File file = new File(dir, "a.csv");
        SensorLogWriter writer = new SensorLogWriter(file, app, false, true);
        fix(45.5, -122.6);
        SensorDatum datum = new SensorDatum();
        datum.timestamp = 123456789012L;
        datum.canId = 7;
        datum.serialNumber = 4242;
        datum.sensorName = "Tank";
        channel(datum, 0, "P", 12.5f, "psi");
        channel(datum, 2, "T", -3.25f, "C");
        // The 2.5 passed here reads back as row.time.
        writer.writeDataRow(datum, 2.5f);
        writer.close();

        SensorDatum[] read = SensorLogReader.readFile(file);
        // Reading back gives two rows: the first carries the position's latitude and the second is
        // the data row.
        assertEquals(2, read.length);
        assertEquals(45.5, read[0].latitude, 0);
        SensorDatum row = read[1];
        assertEquals("2.5 123456789012 7 4242 Tank 45.5 -122.6", row.time + " " + row.timestamp + " " + row.canId + " "
                + row.serialNumber + " " + row.sensorName + " " + row.latitude + " " + row.longitude);
        assertEquals("P 12.5 psi", row.channels[0].name + " " + row.channels[0].value + " " + row.channels[0].unit);
        // Only the channels set through channel() read back as active, and the skipped middle
        // channel keeps a null name.
        assertTrue(row.channels[0].active && !row.channels[1].active && row.channels[2].active);
        assertNull(row.channels[1].name);
        assertEquals("T -3.25 C", row.channels[2].name + " " + row.channels[2].value + " " + row.channels[2].unit);

        File empty = new File(dir, "b.csv");
        new SensorLogWriter(empty, app, false, false).close();
        // A writer built with both flags false and closed with no rows leaves no file behind.
        assertFalse(empty.exists());

        // A hand-written, tab-separated file with a header line and only three columns.
        Files.writeString(file.toPath(), "serial\tchannel1_value\tlat\n5\t3.5\t1.25\n");
        row = SensorLogReader.readFile(file)[0];
        // Columns are found by header name: serial and lat fill in, every absent column keeps its
        // default, and the channel1_value column still leaves channels[0] inactive with value 0.0.
        assertEquals("5 1.25 0 0.0 0.0 null false 0.0", row.serialNumber + " " + row.latitude + " " + row.canId + " "
                + row.time + " " + row.longitude + " " + row.sensorName + " " + row.channels[0].active + " " + row.channels[0].value);

        Files.writeString(file.toPath(), "canid\tserial\n1\tx\n");
        // A non-numeric serial makes the whole file unreadable, so readFile returns null.
        assertNull(SensorLogReader.readFile(file));
        File old = new File(dir, "old.csv");
        old.createNewFile();
        // An old modification time puts this file after a.csv, so finding it at position 1 shows
        // the list is newest first.
        old.setLastModified(1000);
        LogListActivity list = Robolectric.buildActivity(LogListActivity.class).setup().get();
        ListView logList = list.findViewById(R.id.log_list);
        assertEquals("old.csv", logList.getItemAtPosition(1));
        // Position 0 is a.csv, which now holds the bad log, so opening it shows the toast.
        logList.performItemClick(null, 0, 0);
        assertEquals("This log could not be read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordWithoutStoragePermissionTurnsBackOff() {
        LINC021 main = startMain();
        CompoundButton record = main.findViewById(R.id.togglerecord);
        record.performClick();
        // Without the storage permission the toggle flips back off and the permission is requested
        // instead.
        assertFalse(record.isChecked());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, LogManager.getLogDirectory().list().length);
    }

    private static void channel(SensorDatum datum, int i, String name, float value, String unit) {
        datum.channels[i].active = true;
        datum.channels[i].name = name;
        datum.channels[i].value = value;
        datum.channels[i].unit = unit;
    }
}
