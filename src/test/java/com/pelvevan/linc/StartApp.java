/*
 * Runs the main activity against three simulated sensors for five rounds and prints the status
 * text and every sensor row after each simulated second; it asserts nothing.
 */
package com.pelvevan.linc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.linc.core.stub.FunctionSensor;
import com.pelvevan.linc.core.stub.SimpleLinearSensor;
import com.pelvevan.linc.core.stub.SineWavSensor;
import com.pelvevan.linc.core.stub.StubDataGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in Robolectric, the host here: LINC021 from the launcher intent, fed by the app's
 * own simulated sensors, printing the main screen every second. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends LincTestSupport {

    @Test
    public void run() throws Exception {
        LINC021 activity = startMain();
        new StubDataGenerator(activity) {{
            // Ramps channels 0 and 1 from 0 up to 10000 and 1000 between 0 and 5000 ms since
            // start, so at 2500 ms it reads {5000, 500, 0}.
            addSensor(new SimpleLinearSensor(1, 101, new int[] {0, 0, 0}, new int[] {10000, 1000, 0}, 0, 5000));
            // Swings between the two arrays with a 4000 ms period, starting half-way at {7500,
            // 750, 0} and reaching its low at 3000 ms.
            addSensor(new SineWavSensor(1, 102, new int[] {5000, 500, 0}, new int[] {10000, 1000, 0}, 4000));
            addSensor(new FunctionSensor(1, 103, new FunctionSensor.SensorFunctionInterface[] {
                    new FunctionSensor.LowHighLowFunction(new int[] {0, 8000}, new long[] {0, 1000, 3000, 4000})}));
        }}.start(5000);

        for (int second = 1; second <= 5; second++) {
            Thread.sleep(500);
            // The real sleep comes first. idleFor then moves the main looper's clock one second
            // and runs the UI tasks due by then, before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("--- " + second + " s: " + ((TextView) activity.findViewById(R.id.txt_btstatus)).getText());
            for (int i = 0; i < ((ListView) activity.findViewById(R.id.main_sensors_list)).getCount(); i++) {
                System.out.println(row(activity, i));
            }
        }
    }
}
