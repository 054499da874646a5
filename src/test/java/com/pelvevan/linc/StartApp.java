package com.pelvevan.linc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.linc.core.stub.FunctionSensor;
import com.pelvevan.linc.core.stub.SimpleLinearSensor;
import com.pelvevan.linc.core.stub.SineWavSensor;
import com.pelvevan.linc.core.stub.StubDataGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in Robolectric, the host here: LINC021 from the launcher intent, fed by the app's
 * own simulated sensors, printing the main screen every second. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LINC021 activity = Robolectric.buildActivity(LINC021.class, launch).setup().get();

        StubDataGenerator generator = new StubDataGenerator(activity) {{
            addSensor(new SimpleLinearSensor(1, 101, new int[] {0, 0, 0}, new int[] {10000, 1000, 0}, 0, 5000));
            addSensor(new SineWavSensor(1, 102, new int[] {5000, 500, 0}, new int[] {10000, 1000, 0}, 1000));
            addSensor(new FunctionSensor(1, 103, new FunctionSensor.SensorFunctionInterface[] {
                    new FunctionSensor.LowHighLowFunction(new int[] {0, 8000}, new long[] {0, 1000, 3000, 4000})}));
        }};
        generator.start(5000);

        for (int second = 1; second <= 5; second++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println(screen(activity, second));
        }
    }

    private static String screen(LINC021 activity, int second) {
        StringBuilder out = new StringBuilder("--- " + second + " s: ");
        out.append(((TextView) activity.findViewById(R.id.txt_btstatus)).getText()).append('\n');
        ListView list = activity.findViewById(R.id.main_sensors_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            int[] ids = { R.id.sensor_name, R.id.sensor_output_type, R.id.sensor_output_value, R.id.sensor_output_unit,
                    R.id.sensor_output2_type, R.id.sensor_output2_value, R.id.sensor_output2_unit,
                    R.id.sensor_output3_type, R.id.sensor_output3_value, R.id.sensor_output3_unit };
            for (int id : ids) {
                TextView text = row.findViewById(id);
                if (text.getVisibility() == View.VISIBLE && text.length() > 0) {
                    out.append(text.getText()).append(' ');
                }
            }
            out.append('\n');
        }
        return out.toString();
    }
}
