/*
 * Starts LINC021 from the package's launcher intent with Bluetooth enabled on the shadow adapter.
 * It then checks the first screen: a two-entry drawer whose second entry is Logs, list navigation
 * at index 0, an empty sensor list with its placeholder shown, a not-connected status and a graph.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends LincTestSupport {

    @Test
    public void launcherIntentStartsMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Confirms the manifest's application class is the one Robolectric created.
        assertEquals(LincApplication.class, app.getClass());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // setup runs create, start and resume and makes the activity visible.
        LINC021 activity = Robolectric.buildActivity(LINC021.class, launch).setup().get();

        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(2, drawer.getAdapter().getCount());
        assertEquals("Logs", drawer.getAdapter().getItem(1));
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        // With no sensor messages the list is hidden and its empty view shown.
        assertEquals(View.GONE, activity.findViewById(R.id.main_sensors_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_sensors_empty).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.main_sensors_list)).getCount());
        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.txt_btstatus)).getText().toString());
        assertNotNull((GraphView) activity.findViewById(R.id.main_graph));
    }
}
