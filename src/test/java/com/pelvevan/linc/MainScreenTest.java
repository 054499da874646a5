/*
 * Checks the main screen. Incoming readings fill a list with one row per sensor and a graph with
 * three series per sensor. A long press can remove a sensor together with its series, and the menu
 * opens a live plot of channel one. Closing any of the three screens unhooks it from sensor and
 * Bluetooth updates. Readings come from the feed helper in the shared test support.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;
import com.pelvevan.linc.core.bluetooth.BluetoothConnectionManager;
import com.pelvevan.linc.core.sensorconfig.SensorConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends LincTestSupport {

    /**
     * Counts a series' points by walking its values over an unbounded x range; the loop advances
     * the iterator in its update clause.
     */
    private static int points(Series<?> series) {
        int count = 0;
        for (java.util.Iterator<?> it = series.getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    @Test
    public void listAndGraphShowEachSensor() {
        LINC021 activity = startMain();
        for (int i = 0; i < 3; i++) {
            // Three rounds of one reading per sensor, 500 ms apart, with sensor 1:10's pressure
            // rising by one raw unit each round.
            feed(1, 10, 1000 + i, 500, 7);
            feed(2, 20, 9, 9, 9);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_sensors_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_sensors_empty).getVisibility());
        assertEquals(2, ((ListView) activity.findViewById(R.id.main_sensors_list)).getCount());
        // The row shows the last reading, with raw 1002 as 10.020 psi and raw 500 as 10.000 C,
        // while sensor 2:20 shows only its name and no channels.
        assertEquals("1:10 Pressure 10.020 psi Temperature 10.000 C", row(activity, 0));
        assertEquals("2:20", row(activity, 1));

        List<Series> series = ((GraphView) activity.findViewById(R.id.main_graph)).getSeries();
        // Two sensors give six series, three per sensor; the long-press test confirms this by
        // removing one sensor and leaving three.
        assertEquals(6, series.size());
        // each reading is a point, inactive channels get none
        assertEquals(3, points(series.get(0)));
        assertEquals(3, points(series.get(1)));
        assertEquals(0, points(series.get(2)));
        assertEquals(3, points(series.get(3)));
        assertEquals(0, points(series.get(4)));
    }

    @Test
    public void longPressRemovesSensorAndItsLines() {
        LINC021 activity = startMain();
        feed(1, 10, 1, 1, 1);
        feed(1, 11, 1, 1, 1);
        ListView list = activity.findViewById(R.id.main_sensors_list);

        // Long press on row 0, pick the first option in the menu dialog, then confirm in the
        // second dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getCount());
        // Sensor 1:10 is gone, and the remaining 1:11 row shows raw 1 as 0.010 psi and -39.900 C.
        assertEquals("1:11 Pressure 0.010 psi Temperature -39.900 C", row(activity, 0));
        assertEquals(3, ((GraphView) activity.findViewById(R.id.main_graph)).getSeries().size());
    }

    @Test
    public void livePlotMenuPlotsChannelOne() {
        LINC021 main = startMain();
        shadowOf(main).clickMenuItem(R.id.live_plot);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LivePlotActivity.class.getName(), started.getComponent().getClassName());

        LivePlotActivity plot = Robolectric.buildActivity(LivePlotActivity.class, started).setup().get();
        feed(1, 10, 100, 0, 0);
        feed(1, 10, 200, 0, 0);
        feed(1, 10, 300, 0, 0);

        List<Series> series = ((GraphView) plot.findViewById(R.id.graph_view)).getSeries();
        assertEquals(1, series.size());
        // Raw values 100, 200 and 300 give three points with a top of 3.0, so the plot uses the
        // converted channel-one value.
        assertEquals(3, points(series.get(0)));
        assertEquals(3.0, series.get(0).getHighestValueY(), 1e-6);
        assertTrue((plot.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(plot).clickMenuItem(android.R.id.home);
        // The up button finishes only the plot and leaves the main screen running.
        assertTrue(plot.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void closedScreensStopListening() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<LINC021> main = Robolectric.buildActivity(LINC021.class).setup();
        ActivityController<LivePlotActivity> plot = Robolectric.buildActivity(LivePlotActivity.class).setup();
        Intent intent = new Intent().putExtra("canId", 1).putExtra("serialNumber", 10);
        ActivityController<SensorConfigActivity> config = Robolectric.buildActivity(SensorConfigActivity.class, intent).setup();
        main.pause().stop().destroy();
        plot.pause().stop().destroy();
        config.pause().stop().destroy();
        // This reading arrives after all three screens are destroyed, so none of them may react to
        // it.
        feed(1, 10, 100, 0, 0);

        assertEquals(0, ((ListView) main.get().findViewById(R.id.main_sensors_list)).getAdapter().getCount());
        assertEquals(0, ((GraphView) plot.get().findViewById(R.id.graph_view)).getSeries().size());
        // The config screen's zero button stays hidden because no reading reached it.
        assertEquals(View.GONE, config.get().findViewById(R.id.sensor_config_channel_1_zero).getVisibility());
        Field statusListeners = BluetoothConnectionManager.class.getDeclaredField("statusListeners");
        statusListeners.setAccessible(true);
        // The manager's private listener list is read by reflection, and an empty list means every
        // screen removed its status listener.
        assertTrue(((List<?>) statusListeners.get(BluetoothConnectionManager.getInstance())).isEmpty());
    }
}
