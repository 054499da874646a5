/*
 * Edits the stored settings of one sensor, chosen by the CAN id and serial number extras in the
 * launching intent. onCreate loads the config from SensorConfigManager and fills three channel
 * rows from it. It then registers for live readings, and onDestroy unregisters. Readings from
 * other sensors are dropped, and the latest matching reading lets a Zero button compute an offset.
 * Save copies every field back into the config, persists it and returns RESULT_OK. Cancel returns
 * RESULT_CANCELED without writing anything.
 */
package com.pelvevan.linc.core.sensorconfig;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.linc.core.R;
import com.pelvevan.linc.core.sensor.SensorDatum;
import com.pelvevan.linc.core.sensor.SensorLincClient;

import java.util.Locale;

public class SensorConfigActivity extends Activity {

    private static final String TAG = "SensorConfigActivity";
    public static final String EXTRA_CAN_ID = "canId";
    public static final String EXTRA_SERIAL_NUMBER = "serialNumber";

    private int canId;
    private int serialNumber;
    private SensorConfig config;
    /**
     * Null until the first reading from this sensor arrives; after that it holds the most recent
     * one.
     */
    private SensorDatum lastDatum;

    private EditText sensorNameView;
    /**
     * Each array holds one control per channel, at index 0 to 2, filled by initChannel.
     */
    private CheckBox[] checkBoxes = new CheckBox[3];
    private EditText[] channelNameViews = new EditText[3];
    private EditText[] gainViews = new EditText[3];
    private EditText[] offsetViews = new EditText[3];
    private Button[] zeroButtons = new Button[3];
    private EditText[] unitViews = new EditText[3];

    private SensorLincClient.SensorListener sensorListener = new SensorLincClient.SensorListener() {
        @Override
        public void onSensorDatumReceived(SensorDatum datum) {
            // ignore data not from our sensor
            if ((datum.canId != canId) || (datum.serialNumber != serialNumber)) {
                return;
            }

            // A null lastDatum marks the first reading, so the buttons are shown only once.
            if (lastDatum == null) { // haven't seen this sensor before, show the Zero buttons
                for (Button zeroButton: zeroButtons) {
                    zeroButton.setVisibility(View.VISIBLE);
                }
            }

            lastDatum = datum;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_config);

        // -1 is the missing-extra sentinel, so an id of -1 is rejected as well.
        canId = getIntent().getIntExtra(EXTRA_CAN_ID, -1);
        serialNumber = getIntent().getIntExtra(EXTRA_SERIAL_NUMBER, -1);

        // finish() then return stops before any view or config is touched.
        if ((canId == -1) || (serialNumber == -1)) {
            Log.e(TAG, "tried to start without can id or serial number");
            finish();
            return;
        }

        // When nothing is stored, this creates and saves a default, so opening the screen persists
        // a config even if the user cancels.
        config = SensorConfigManager.getInstance(this).getSensorConfig(canId, serialNumber);

        TextView canIdView = findViewById(R.id.sensor_config_can_id);
        TextView serialNumberView = findViewById(R.id.sensor_config_serial_number);
        sensorNameView = findViewById(R.id.sensor_config_name);

        canIdView.setText(String.format("%d", config.canId));
        serialNumberView.setText(String.format("%d", config.serialNumber));
        sensorNameView.setText(config.sensorName);

        initChannel(0, R.id.sensor_config_channel_1_enable, R.id.sensor_config_channel_1_name, R.id.sensor_config_channel_1_gain, R.id.sensor_config_channel_1_offset, R.id.sensor_config_channel_1_zero, R.id.sensor_config_channel_1_unit);
        initChannel(1, R.id.sensor_config_channel_2_enable, R.id.sensor_config_channel_2_name, R.id.sensor_config_channel_2_gain, R.id.sensor_config_channel_2_offset, R.id.sensor_config_channel_2_zero, R.id.sensor_config_channel_2_unit);
        initChannel(2, R.id.sensor_config_channel_3_enable, R.id.sensor_config_channel_3_name, R.id.sensor_config_channel_3_gain, R.id.sensor_config_channel_3_offset, R.id.sensor_config_channel_3_zero, R.id.sensor_config_channel_3_unit);

        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });

        findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // Registered only after every row is built, because the callback touches zeroButtons.
        SensorLincClient.getInstance(this).addListener(sensorListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SensorLincClient.getInstance(this).removeListener(sensorListener);
    }

    private void onSave() {
        assert(sensorNameView.getText() != null);
        config.sensorName = sensorNameView.getText().toString();

        // Disabled rows are read and saved too, so unchecking a channel keeps its typed values.
        for (int i = 0; i < 3; i++) {
            SensorChannelConfig channel = config.channels[i];
            channel.active = checkBoxes[i].isChecked();
            channel.channelName = channelNameViews[i].getText().toString();
            // A blank field saves as 0. Other non-numeric text keeps the screen open, unsaved.
            try {
                channel.gain = readNumber(gainViews[i]);
                channel.offset = readNumber(offsetViews[i]);
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
                // Returning here leaves config partly updated in memory, including sensorName and
                // earlier channels, but nothing is persisted and no result is set.
                return;
            }
            channel.unit = unitViews[i].getText().toString();
        }

        SensorConfigManager.getInstance(this).saveSensorConfig(config);

        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * A blank field reads as 0. Other non-numeric text makes Float.valueOf throw
     * NumberFormatException.
     */
    private static float readNumber(EditText field) {
        // Float.valueOf trims whitespace, so a field of only spaces is not "" and throws. "1.5"
        // gives 1.5f, and "abc" throws.
        return "".equals(field.getText().toString()) ? 0 : Float.valueOf(field.getText().toString());
    }

    /**
     * The config already loaded is left unchanged on disk.
     */
    private void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Binds one row to its views, loads its values and enables the controls only when the channel
     * is active.
     */
    private void initChannel(int index, int checkBoxId, int channelNameFieldId, int gainFieldId, int offsetFieldId, int zeroId, int unitId) {
        boolean active = config.channels[index].active;
        checkBoxes[index] = findViewById(checkBoxId);
        checkBoxes[index].setChecked(active);
        checkBoxes[index].setOnCheckedChangeListener(new ChannelCheckboxListener(index));

        channelNameViews[index] = findViewById(channelNameFieldId);
        channelNameViews[index].setText(config.channels[index].channelName);
        channelNameViews[index].setEnabled(active);

        gainViews[index] = findViewById(gainFieldId);
        // Locale.US keeps '.' as the decimal separator, which Float.valueOf can parse back. For
        // example, gain 2.5 shows as "2.500000".
        gainViews[index].setText(String.format(Locale.US, "%.6f", config.channels[index].gain));
        gainViews[index].setEnabled(active);

        offsetViews[index] = findViewById(offsetFieldId);
        offsetViews[index].setText(String.format(Locale.US, "%.6f", config.channels[index].offset));
        offsetViews[index].setEnabled(active);

        zeroButtons[index] = findViewById(zeroId);
        zeroButtons[index].setOnClickListener(new ChannelZeroListener(index));
        zeroButtons[index].setEnabled(active);

        unitViews[index] = findViewById(unitId);
        unitViews[index].setText(config.channels[index].unit);
        unitViews[index].setEnabled(active);
    }

    /**
     * Turns a row's controls on or off to follow its checkbox, without clearing their text.
     */
    private class ChannelCheckboxListener implements CompoundButton.OnCheckedChangeListener {
        private int index;
        public ChannelCheckboxListener(int index) {
            this.index = index;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            channelNameViews[index].setEnabled(isChecked);
            gainViews[index].setEnabled(isChecked);
            offsetViews[index].setEnabled(isChecked);
            zeroButtons[index].setEnabled(isChecked);
            unitViews[index].setEnabled(isChecked);
        }
    }

    /**
     * Writes, into the offset field only, the offset that makes the latest reading read zero. It
     * is persisted only if the user then saves.
     */
    private class ChannelZeroListener implements View.OnClickListener {
        private int index;
        public ChannelZeroListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // offset that cancels out the latest reading scaled by the gain as typed
            float gain;
            try {
                // The gain is read from the field as typed, not from the saved config, so unsaved
                // edits count.
                gain = readNumber(gainViews[index]);
            } catch (NumberFormatException e) {
                Toast.makeText(SensorConfigActivity.this, R.string.invalid_number, Toast.LENGTH_SHORT).show();
                return;
            }
            float valueTimesGain = lastDatum.channels[index].rawValue * gain;
            float newOffset = -1 * valueTimesGain;
            // Two decimals, unlike the six used in initChannel. For example, rawValue 100 with
            // gain 0.5 gives 50, so the field shows "-50.00".
            offsetViews[index].setText(String.format(Locale.US, "%.2f", newOffset));
        }
    }
}
