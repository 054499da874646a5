/*
 * Tests SensorConfigActivity and the SensorConfigManager behind it. A config comes from an asset
 * or falls back to a default named canId:serial. Saving a config changes how SensorLincClient
 * converts later raw readings, as raw × gain + offset. The zero button sets the offset so that the
 * latest reading shows as zero, and fields must parse a dot decimal whatever the default locale
 * is. ChartColors' color sequence is also checked here.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvevan.linc.core.ChartColors;
import com.pelvevan.linc.core.sensor.SensorDatum;
import com.pelvevan.linc.core.sensor.SensorLincClient;
import com.pelvevan.linc.core.sensorconfig.SensorConfig;
import com.pelvevan.linc.core.sensorconfig.SensorConfigActivity;
import com.pelvevan.linc.core.sensorconfig.SensorConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SensorConfigTest extends LincTestSupport {

    private static String text(SensorConfigActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void type(SensorConfigActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void tapOnRowConfiguresSensor() {
        LINC021 main = startMain();
        feed(1, 10, 1000, 500, 40);
        ListView list = main.findViewById(R.id.main_sensors_list);
        // A tap on a sensor row starts SensorConfigActivity, and the same intent is reused below
        // for two separate activity instances.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();

        SensorConfigActivity cancelled = Robolectric.buildActivity(SensorConfigActivity.class, intent).setup().get();
        type(cancelled, R.id.sensor_config_name, "Ignored");
        cancelled.findViewById(R.id.action_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        // Cancel discards the typed name, so the stored config keeps its default name.
        assertEquals("1:10", SensorConfigManager.getInstance(main).getSensorConfig(1, 10).sensorName);

        SensorConfigActivity config = Robolectric.buildActivity(SensorConfigActivity.class, intent).setup().get();
        assertEquals("1", ((android.widget.TextView) config.findViewById(R.id.sensor_config_can_id)).getText().toString());
        assertEquals(View.GONE, config.findViewById(R.id.sensor_config_channel_1_zero).getVisibility());
        feed(1, 10, 1200, 500, 40);
        // The zero button stays hidden until a reading for this sensor arrives while the screen is
        // open.
        assertEquals(View.VISIBLE, config.findViewById(R.id.sensor_config_channel_1_zero).getVisibility());
        config.findViewById(R.id.sensor_config_channel_1_zero).performClick();
        // With the default gain of 0.01, raw 1200 reads as 12.00, so zeroing sets the offset to
        // -12.00.
        assertEquals("-12.00", text(config, R.id.sensor_config_channel_1_offset));

        type(config, R.id.sensor_config_name, "Tank");
        CheckBox channel3 = config.findViewById(R.id.sensor_config_channel_3_enable);
        // Channel 3's fields stay disabled until its checkbox is ticked.
        assertFalse(config.findViewById(R.id.sensor_config_channel_3_gain).isEnabled());
        channel3.setChecked(true);
        assertTrue(config.findViewById(R.id.sensor_config_channel_3_gain).isEnabled());
        type(config, R.id.sensor_config_channel_3_name, "Level");
        type(config, R.id.sensor_config_channel_3_gain, "2");
        type(config, R.id.sensor_config_channel_3_offset, "1.5");
        type(config, R.id.sensor_config_channel_3_unit, "cm");
        config.findViewById(R.id.action_save).performClick();
        assertTrue(config.isFinishing());

        // Saving renames the row at once, before any new reading arrives.
        assertTrue(row(main, 0).startsWith("Tank "));
        feed(1, 10, 1200, 500, 40);
        // The same raw values after saving give 1200 × 0.01 - 12 = 0.000 psi and 500 still as
        // 10.000 C, and channel 3 gives 40 × 2 + 1.5 = 81.500 cm.
        assertEquals("Tank Pressure 0.000 psi Temperature 10.000 C Level 81.500 cm", row(main, 0));

        SensorConfigActivity noExtras = Robolectric.buildActivity(SensorConfigActivity.class).setup().get();
        // Without the canId and serialNumber extras, the screen finishes straight away.
        assertTrue(noExtras.isFinishing());
    }

    @Test
    public void fieldsAreReadAsTypedInAnyLocale() {
        Locale locale = Locale.getDefault();
        // The German locale uses a comma as its decimal separator, so this checks that the fields
        // do not follow it; the finally restores the old default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, SensorConfigActivity.class).putExtra("canId", 1).putExtra("serialNumber", 10);
            SensorConfigActivity untouched = Robolectric.buildActivity(SensorConfigActivity.class, intent).setup().get();
            untouched.findViewById(R.id.action_save).performClick();
            assertTrue(untouched.isFinishing());
            // Saving the untouched form under this locale must keep the gain it showed, 0.01.
            assertEquals(0.01f, SensorConfigManager.getInstance(app).getSensorConfig(1, 10).channels[0].gain, 0f);

            SensorConfigActivity config = Robolectric.buildActivity(SensorConfigActivity.class, intent).setup().get();
            feed(1, 10, 1000, 500, 40);
            type(config, R.id.sensor_config_channel_1_gain, "0.02");
            config.findViewById(R.id.sensor_config_channel_1_zero).performClick();
            // A gain of 0.02 typed with a dot, times raw 1000, gives 20, so zeroing writes -20.00.
            assertEquals("-20.00", text(config, R.id.sensor_config_channel_1_offset));

            type(config, R.id.sensor_config_channel_1_gain, "abc");
            config.findViewById(R.id.sensor_config_channel_1_zero).performClick();
            // A non-numeric gain makes the zero button do nothing, leaving the previous offset in
            // place.
            assertEquals("-20.00", text(config, R.id.sensor_config_channel_1_offset));
            config.findViewById(R.id.action_save).performClick();
            assertFalse(config.isFinishing());
            assertEquals("Gain and offset must be numbers", ShadowToast.getTextOfLatestToast());
            // The save is refused with a toast, the screen stays open and the stored gain is
            // unchanged.
            assertEquals(0.01f, SensorConfigManager.getInstance(app).getSensorConfig(1, 10).channels[0].gain, 0f);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void configRules() {
        Context app = RuntimeEnvironment.getApplication();
        SensorConfigManager manager = SensorConfigManager.getInstance(app);

        SensorConfig fromAsset = manager.getSensorConfig(1, 77);
        // Sensor 1:77 takes its channel settings from the bundled asset but still gets the default
        // canId:serial name.
        assertEquals("1:77", fromAsset.sensorName);
        assertEquals(77, fromAsset.serialNumber);
        assertTrue(fromAsset.channels[0].active);
        assertEquals("psi", fromAsset.channels[0].unit);
        assertFalse(fromAsset.channels[2].active);
        SensorConfig fallback = manager.getSensorConfig(99, 5);
        assertEquals("99:5", fallback.sensorName);
        assertEquals(3, fallback.channels.length);
        // A canId with no asset entry falls back to three inactive channels.
        assertFalse(fallback.channels[0].active);

        List<SensorDatum> received = new ArrayList<>();
        SensorLincClient.getInstance(app).addListener(received::add);
        feed(1, 77, 250, 500, 9);
        SensorDatum datum = received.get(0);
        // The asset's conversion turns raw 250 into 2.5 and raw 500 into 10.
        assertEquals(2.5f, datum.channels[0].value, 1e-4);
        assertEquals(10f, datum.channels[1].value, 1e-4);
        assertFalse(datum.channels[2].active);
        assertEquals(0f, datum.channels[2].value, 0f);
        assertEquals(9, datum.channels[2].rawValue);
        // An inactive channel keeps its raw value but gets a value of 0 and no unit.
        assertNull(datum.channels[2].unit);

        fromAsset.channels[0].gain = 1;
        fromAsset.channels[0].offset = -50;
        fromAsset.channels[2].active = true;
        fromAsset.channels[2].gain = 3;
        // Saved changes take effect on the next reading: 250 × 1 - 50 = 200, and 9 × 3 = 27 for
        // the newly active channel 3.
        manager.saveSensorConfig(fromAsset);
        feed(1, 77, 250, 500, 9);
        assertEquals(200f, received.get(1).channels[0].value, 1e-4);
        assertEquals(27f, received.get(1).channels[2].value, 1e-4);

        Context other = new ContextWrapper(app);
        int first = ChartColors.nextColor(app);
        // A wrapper around the application gets the same first color, so these two Context objects
        // do not share one color sequence.
        assertEquals(first, ChartColors.nextColor(other));
        assertNotEquals(first, ChartColors.nextColor(app));
        int[] colors = app.getResources().getIntArray(R.array.chart_color_ids);
        for (int i = 2; i < colors.length; i++) {
            ChartColors.nextColor(app);
        }
        // The application has now drawn as many colors as chart_color_ids holds (one, one more,
        // then length - 2 in the loop), so the next call wraps back to the first.
        assertEquals(first, ChartColors.nextColor(app));
    }
}
