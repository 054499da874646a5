/*
 * Checks the simulated sensors two ways. Through the main activity, three sensors must fill the
 * sensor list, and its first row must change as looper time advances. Directly, each sensor kind's
 * channel values are computed at chosen millisecond offsets.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.pelvevan.linc.core.stub.FunctionSensor;
import com.pelvevan.linc.core.stub.FunctionSensor.LowHighLowFunction;
import com.pelvevan.linc.core.stub.SimpleLinearSensor;
import com.pelvevan.linc.core.stub.SineWavSensor;
import com.pelvevan.linc.core.stub.StubDataGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StubSensorsTest extends LincTestSupport {

    @Test
    public void simulatedSensorsFillTheList() throws Exception {
        LINC021 activity = startMain();
        new StubDataGenerator(activity) {{
            addSensor(new SimpleLinearSensor(1, 101, new int[] {0, 0, 0}, new int[] {1000, 1000, 0}, 0, 1000));
            addSensor(new SineWavSensor(1, 102, new int[] {500, 500, 0}, new int[] {1000, 1000, 0}, 100));
            addSensor(new FunctionSensor(1, 103, new FunctionSensor.SensorFunctionInterface[] {
                    new LowHighLowFunction(new int[] {0, 800}, new long[] {0, 100, 300, 400})}));
        }}.start(2000);

        ListView list = activity.findViewById(R.id.main_sensors_list);
        // There is one row per added sensor, so rows are read only once the count reaches three.
        waitFor(() -> list.getCount() == 3);
        String first = row(activity, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Advancing the main looper 500 ms must change row 0. Its first token must still be the
        // linear sensor's first two constructor numbers joined by a colon.
        waitFor(() -> !row(activity, 0).equals(first));
        assertEquals("1:101", row(activity, 0).split(" ")[0]);
    }

    @Test
    public void stubSensorRules() {
        // Low 10 until 100 ms, rising to high 50 by 200, holding until 300, then falling back to
        // 10 by 400. So 150 is half-way up and gives 30, and 325 is a quarter of the way down and
        // gives 40.
        LowHighLowFunction lowHighLow = new LowHighLowFunction(new int[] {10, 50}, new long[] {100, 200, 300, 400});
        assertEquals(10, lowHighLow.getChannelAtMillisSinceStart(50));
        assertEquals(30, lowHighLow.getChannelAtMillisSinceStart(150));
        assertEquals(50, lowHighLow.getChannelAtMillisSinceStart(200));
        assertEquals(50, lowHighLow.getChannelAtMillisSinceStart(250));
        assertEquals(40, lowHighLow.getChannelAtMillisSinceStart(325));
        assertEquals(10, lowHighLow.getChannelAtMillisSinceStart(401));
        // A one-level array or a three-time array is rejected.
        assertThrows(IllegalArgumentException.class, () -> new LowHighLowFunction(new int[] {1}, new long[4]));
        assertThrows(IllegalArgumentException.class, () -> new LowHighLowFunction(new int[2], new long[3]));

        // A null function and a missing third function both leave their channels at 0.
        FunctionSensor oneFunction = new FunctionSensor(3, 4, new FunctionSensor.SensorFunctionInterface[] {lowHighLow, null});
        assertArrayEquals(new int[] {30, 0, 0}, oneFunction.getChannelsAtMillisSinceStart(150));

        SimpleLinearSensor linear = new SimpleLinearSensor(1, 2, new int[] {0, 100, 5}, new int[] {100, 0, 5}, 1000, 2000);
        assertArrayEquals(new int[] {0, 100, 5}, linear.getChannelsAtMillisSinceStart(500));
        // The ramp runs from 1000 to 3000 ms. 500 is before it, 2000 is half-way and gives {50,
        // 50, 5}, and 3001 is past it; the equal third channel never moves.
        assertArrayEquals(new int[] {50, 50, 5}, linear.getChannelsAtMillisSinceStart(2000));
        assertArrayEquals(new int[] {100, 0, 5}, linear.getChannelsAtMillisSinceStart(3001));

        SineWavSensor sine = new SineWavSensor(1, 2, new int[] {0, 10, 0}, new int[] {100, 20, 0}, 1000);
        // With a 1000 ms period, time 0 and one full period give the midpoints {50, 15, 0}, and
        // three quarters of a period (750) gives the minimum.
        assertArrayEquals(new int[] {50, 15, 0}, sine.getChannelsAtMillisSinceStart(0));
        assertArrayEquals(new int[] {0, 10, 0}, sine.getChannelsAtMillisSinceStart(750));
        assertArrayEquals(new int[] {50, 15, 0}, sine.getChannelsAtMillisSinceStart(1000));
    }
}
