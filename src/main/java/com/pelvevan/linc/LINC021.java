/*
 * Runs the main screen: it shows each sensor heard over the Bluetooth link as a list row with up
 * to three graph lines, and can tag readings with the phone's location for a map. SensorLincClient
 * hands each SensorDatum to sensorListener, which stamps it with lastLocation, passes it to
 * mapFragment, and then updates the matching Sensor entry or creates a new one. The shared sensors
 * list backs listAdapter, the graph series and the click handlers. onCreate builds the views
 * before it registers the location and sensor listeners, and onDestroy unregisters them. A
 * Bluetooth status other than Connected or Connecting empties the list and the graph, and the
 * record toggle opens or closes a CSV log writer.
 */
package com.pelvevan.linc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LabelFormatter;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.pelvevan.linc.core.ChartColors;
import com.pelvevan.linc.core.LincMapFragment;
import com.pelvevan.linc.core.LincTopLevelActivity;
import com.pelvevan.linc.core.bluetooth.BluetoothConnectionManager;
import com.pelvevan.linc.core.bluetoothui.DeviceListActivity;
import com.pelvevan.linc.core.location.LincLocationManager;
import com.pelvevan.linc.core.log.LogManager;
import com.pelvevan.linc.core.sensor.SensorDatum;
import com.pelvevan.linc.core.sensor.SensorLincClient;
import com.pelvevan.linc.core.sensor.SensorLogWriter;
import com.pelvevan.linc.core.sensorconfig.SensorConfig;
import com.pelvevan.linc.core.sensorconfig.SensorConfigActivity;
import com.pelvevan.linc.core.sensorconfig.SensorConfigManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This is the main Activity that displays information from the LINC sensor.
 */
public class LINC021 extends LincTopLevelActivity {
    // Debugging
    private static final String TAG = "LINC021";

    // Preferences file and keys
    public static final String PREFERENCES_FILE = "LRHPrefs";
    /**
     * Key under which getSavedBtAddress and saveBtAddress keep a device address in
     * PREFERENCES_FILE.
     */
    public static final String BT_ADDRESS_SAVED = "BT_Address";

    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;

    // default bluetooth address to connect to
    public final static String DEFAULT_BT_ADDRESS = null;

    // Layout Views
    private TextView mBTStatus;

    /**
     * Shared singleton taken from BluetoothConnectionManager.getInstance();
     * bluetoothStatusListener is added to it in onCreate and removed in onDestroy.
     */
    private BluetoothConnectionManager bluetoothConnectionManager;

    /**
     * Name of the connected device
     */
    private String mConnectedDeviceName = null;

    /**
     * Local Bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Time origin for graph X values and datum.time, fixed when the activity instance is built. A
     * datum arriving 12,500 ms later plots at x = 12.5.
     */
    private long graphStartTime = System.currentTimeMillis();

    /**
     * Screen-bright wake lock, acquired in onCreate only when a Bluetooth adapter exists and
     * released in onDestroy if still held.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * The list and sensorsEmpty swap visibility together, so only one of them shows at a time.
     */
    private ListView sensorsList;
    private View sensorsEmpty;
    /**
     * Latest fix from locationListener; it is null until the first fix and after updates are
     * disabled, and while null, incoming sensor data keep the time and coordinates they arrived
     * with.
     */
    private Location lastLocation;

    /**
     * One list row and three graph lines per sensor, matched on config.canId and
     * config.serialNumber; series plots channel 1, series2 channel 2 and series3 channel 3.
     */
    private class Sensor {
        public SensorConfig config;
        public SensorDatum lastDatum;
        public LineGraphSeries<DataPoint> series;
        public LineGraphSeries<DataPoint> series2;
        public LineGraphSeries<DataPoint> series3;
    }

    /**
     * Initialized in onCreate; the sensor listener, the status listener and onConfirmRemoveSensor
     * add and remove series on it.
     */
    private GraphView graphView;
    /**
     * Created and attached near the end of onCreate; it receives every sensor datum and every
     * location-only datum.
     */
    private LincMapFragment mapFragment;

    /**
     * Entries in the order their first datum arrived; list positions and adapter rows index
     * straight into this list, and a disconnect clears it.
     */
    private ArrayList<Sensor> sensors = new ArrayList<>();

    /**
     * Added to SensorLincClient at the end of onCreate, so graphView, mapFragment and the list
     * views already exist when it first runs.
     */
    private SensorLincClient.SensorListener sensorListener = new SensorLincClient.SensorListener() {
        @Override
        public void onSensorDatumReceived(SensorDatum datum) {
            // Seconds since graphStartTime as a double; 3,250 ms elapsed gives 3.25.
            double adjustedTime = (((double)System.currentTimeMillis())-graphStartTime)/1000;

            // Runs on every datum, so the graph recomputes its Y range from the series instead of
            // keeping the 0 to 1 range set in onCreate.
            graphView.getViewport().setYAxisBoundsManual(false);

            // Time and coordinates are overwritten only while a fix is known; datum.time holds the
            // same seconds as the graph X value, narrowed to float.
            if (lastLocation != null) {
                datum.time = (float)adjustedTime;
                datum.latitude = lastLocation.getLatitude();
                datum.longitude = lastLocation.getLongitude();
            }
            // The map receives every datum, whether or not it carries coordinates.
            mapFragment.addDatum(datum);

            //try to locate a sensor with matching ID
            boolean foundSensor = false;
            // The loop does not stop at the first match and updates every matching entry; new
            // entries are added only when none matches, so each pair has one entry.
            for (Sensor sensor : sensors) {
                if (sensor.config.canId == datum.canId
                 && sensor.config.serialNumber == datum.serialNumber) {
                    // add to existing sensor
                    foundSensor = true;
                    sensor.lastDatum = datum;
                    appendPoints(sensor, adjustedTime);
                    // Redraws the rows so the list shows the new values.
                    listAdapter.notifyDataSetChanged();
                }
            }

            // The first datum from an unseen pair creates the entry and its first points. Its config
            // comes from SensorConfigManager, and its three series each take the next chart color,
            // so one new sensor advances ChartColors three times.
            if (!foundSensor) {
                Sensor sensor = new Sensor();
                sensor.config = SensorConfigManager.getInstance(LINC021.this).getSensorConfig(datum.canId, datum.serialNumber);
                sensor.lastDatum = datum;
                sensor.series = new LineGraphSeries<>();
                sensor.series2 = new LineGraphSeries<>();
                sensor.series3 = new LineGraphSeries<>();
                sensor.series.setColor(ChartColors.nextColor(LINC021.this));
                sensor.series2.setColor(ChartColors.nextColor(LINC021.this));
                sensor.series3.setColor(ChartColors.nextColor(LINC021.this));
                sensor.series.setThickness(2);
                sensor.series2.setThickness(2);
                sensor.series3.setThickness(2);
                graphView.addSeries(sensor.series);
                graphView.addSeries(sensor.series2);
                graphView.addSeries(sensor.series3);
                // Plots the first points before the entry joins the list.
                appendPoints(sensor, adjustedTime);
                sensors.add(sensor);
                listAdapter.notifyDataSetChanged();
                // The first sensor replaces the empty view with the list.
                sensorsList.setVisibility(View.VISIBLE);
                sensorsEmpty.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Plots the sensor's last datum at the given time: channel 1 always, channels 2 and 3 only
     * while active.
     */
    private static void appendPoints(Sensor sensor, double time) {
        // appendData scrolls the view to the newest point and keeps at most 550 points per series,
        // dropping the oldest. An inactive channel 2 or 3 gets no point for that time.
        sensor.series.appendData(new DataPoint(time, sensor.lastDatum.channels[0].value), true, 550);
        if (sensor.lastDatum.channels[1].active) {
            sensor.series2.appendData(new DataPoint(time, sensor.lastDatum.channels[1].value), true, 550);
        }
        if (sensor.lastDatum.channels[2].active) {
            sensor.series3.appendData(new DataPoint(time, sensor.lastDatum.channels[2].value), true, 550);
        }
    }

    /**
     * Non-null only while recording; the record toggle off branch and onDestroy close it and set
     * it back to null.
     */
    private SensorLogWriter logWriter;
    /**
     * Checking the toggle starts a new log file and unchecking it closes the current one; each
     * failure path unchecks the toggle so it matches the actual state.
     */
    private CompoundButton.OnCheckedChangeListener recordCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked)  {
                // Without write permission it asks for it on API 23 and later and unchecks the
                // toggle, so recording starts only when the user checks it again.
                if (ContextCompat.checkSelfPermission(LINC021.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        LINC021.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    buttonView.setChecked(false);
                } else {
                    try {
                        // The file is named "LINC", then the current milliseconds, then ".csv",
                        // inside LogManager's log directory, so each recording gets its own file.
                        logWriter = new SensorLogWriter(new File(LogManager.getLogDirectory(), "LINC" + System.currentTimeMillis() + ".csv"), LINC021.this);
                    } catch (IOException e) {
                        Log.e(TAG, "failed to create log writer file");
                        Toast.makeText(LINC021.this, "Failed to start logging", Toast.LENGTH_SHORT).show();
                        // Unchecking calls this listener again, now with isChecked false.
                        buttonView.setChecked(false);
                    }
                }
            } else {
                // The null check covers unchecks that come from the failure paths above, where no
                // writer was opened.
                if (logWriter != null) {
                    try {
                        logWriter.close();
                    } catch (IOException e) {
                        Log.e(TAG, "failed to close log writer file");
                    }
                    // Cleared even when close fails, so the next check opens a fresh file.
                    logWriter = null;
                }
            }
        }
    };

    /**
     * A tap opens SensorConfigActivity for the row's canId and serialNumber;
     * sensorConfigChangedListener updates the row when the manager reports a changed config for
     * that pair.
     */
    private AdapterView.OnItemClickListener onSensorItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row positions map one to one onto sensors because listAdapter reads this same list.
            Sensor sensor = sensors.get(position);

            Intent intent = new Intent(LINC021.this, SensorConfigActivity.class);
            intent.putExtra(SensorConfigActivity.EXTRA_CAN_ID, sensor.config.canId);
            intent.putExtra(SensorConfigActivity.EXTRA_SERIAL_NUMBER, sensor.config.serialNumber);
            startActivity(intent);
        }
    };

    /**
     * A long press shows a one-item menu; returning true consumes the press, so the tap listener
     * does not also fire.
     */
    private AdapterView.OnItemLongClickListener onSensorItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Declared final so the dialog callback can use it after this method returns.
            final Sensor sensor = sensors.get(position);

            new AlertDialog.Builder(LINC021.this)
                    .setItems(new CharSequence[] { "Remove sensor from list" }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is the only item, "Remove sensor from list", and it asks for
                            // confirmation before anything is removed.
                            switch (which) {
                                case 0:
                                    promptConfirmRemoveSensor(sensor);
                                    break;
                            }
                        }
                    })
                    .show();
            return true;
        }
    };

    /**
     * Subscribed at the end of onCreate and unsubscribed in onDestroy; it keeps lastLocation
     * current and feeds the map between sensor readings.
     */
    private LincLocationManager.LincLocationListener locationListener = new LincLocationManager.LincLocationListener() {
        @Override
        public void onLocationUpdatesEnabled() {
        }

        @Override
        public void onLocationUpdatesDisabled() {
            // Clearing it stops later sensor data from being tagged with a stale position.
            lastLocation = null;
        }

        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;

            // Builds a position-only datum for the map; it never reaches sensorListener, so it
            // adds no list row or graph point.
            SensorDatum datum = new SensorDatum();
            // The time uses the same seconds-since-graphStartTime scale as sensor data, while
            // timestamp comes from the uptime clock.
            datum.time = (float)(System.currentTimeMillis() - graphStartTime)/1000;
            datum.timestamp = SystemClock.uptimeMillis();
            datum.latitude = location.getLatitude();
            datum.longitude = location.getLongitude();
            mapFragment.addDatum(datum);
        }
    };

    /**
     * Key in the default shared preferences; the location toggle saves it on each change and
     * onCreate restores it.
     */
    private static final String PREFS_KEY_LOCATION_ENABLED = "locationEnabled";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        bluetoothConnectionManager = BluetoothConnectionManager.getInstance();
        // The status listener is registered before the adapter check, so it is added even when the
        // activity finishes at once.
        bluetoothConnectionManager.addStatusListener(bluetoothStatusListener);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            // Finishes without building views, acquiring the wake lock or subscribing to sensor
            // and location data.
            finish();
        } else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "linc:wakelock");

            // Acquired without a timeout, so the screen stays bright until onDestroy releases the
            // lock.
            mWakeLock.acquire();

            sensorsList = findViewById(R.id.main_sensors_list);
            sensorsEmpty = findViewById(R.id.main_sensors_empty);
            sensorsList.setAdapter(listAdapter);
            sensorsList.setOnItemClickListener(onSensorItemClickListener);
            sensorsList.setOnItemLongClickListener(onSensorItemLongClickListener);

            // A new activity instance starts with an empty sensors list, so this normally shows
            // the empty view.
            if (sensors.size() == 0) {
                sensorsList.setVisibility(View.GONE);
                sensorsEmpty.setVisibility(View.VISIBLE);
            } else {
                sensorsList.setVisibility(View.VISIBLE);
                sensorsEmpty.setVisibility(View.GONE);
            }

            graphView = findViewById(R.id.main_graph);
            graphView.getViewport().setScrollable(true);
            // The initial window is 0 to 20 seconds on X and 0 to 1 on Y; the scrollable and
            // scalable settings let the user pan and zoom away from it.
            graphView.getViewport().setMinX(0);
            graphView.getViewport().setMaxX(20);
            graphView.getViewport().setMinY(0);
            graphView.getViewport().setMaxY(1);
            graphView.getViewport().setScalable(true);
            graphView.getGridLabelRenderer().setTextSize(24);
            graphView.getLegendRenderer().setTextSize(24);
            graphView.getGridLabelRenderer().setNumHorizontalLabels(5);
            graphView.getGridLabelRenderer().setGridColor(0xFF606060);
            // Axis labels use three decimals with Locale.US, so 1.5 shows as "1.500" with a dot
            // whatever the device locale.
            graphView.getGridLabelRenderer().setLabelFormatter(new LabelFormatter() {
                @Override
                public String formatLabel(double value, boolean isValueX) {
                    return String.format(Locale.US, "%.3f", value);
                }

                @Override
                public void setViewport(Viewport viewport) {
                }
            });

            final View mapPlaceholder = findViewById(R.id.main_map_placeholder);
            CompoundButton locationButton = findViewById(R.id.main_location_enable);
            // Checking starts location updates and shows the map container. Unchecking stops them,
            // hides it and clears the map. Either way the new state is saved.
            locationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        LincLocationManager.getInstance(LINC021.this).enableLocation();
                        mapPlaceholder.setVisibility(View.VISIBLE);
                    } else {
                        LincLocationManager.getInstance(LINC021.this).disableLocation();
                        mapPlaceholder.setVisibility(View.GONE);
                        // mapFragment is assigned later in onCreate; see the restore step below
                        // for why this branch cannot run before that.
                        mapFragment.clear();
                    }

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LINC021.this);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(PREFS_KEY_LOCATION_ENABLED, isChecked);
                    // apply() saves the preference in the background without blocking the UI
                    // thread.
                    edit.apply();
                }
            });

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enableLocation = prefs.getBoolean(PREFS_KEY_LOCATION_ENABLED, false);
            // Restoring runs before mapFragment exists. A saved true takes the checked branch,
            // which does not touch the map, and setChecked(false) on a button that is already
            // unchecked fires no callback.
            locationButton.setChecked(enableLocation);

            // Added here and removed in onDestroy; it swaps in new configs for rows already in the
            // list.
            SensorConfigManager.getInstance(this).addSensorConfigChangedListener(sensorConfigChangedListener);

            findViewById(R.id.main_linc_learn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.sensor-vendor.example/product/"));
                    startActivity(intent);
                }
            });

            // Map fragment with animated camera motion turned off, placed in the container that
            // the location toggle shows and hides.
            mapFragment = new LincMapFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean(LincMapFragment.EXTRA_ANIMATE_MAP_MOTION, false);
            mapFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.main_map_placeholder, mapFragment).commit();

            // Subscriptions come last so their callbacks find graphView, mapFragment and the list
            // views already set.
            LincLocationManager.getInstance(this).subscribe(locationListener);
            SensorLincClient.getInstance(this).addListener(sensorListener);
            // Wires the connect button and the record toggle.
            setupOscilloscope();
        }
    }

    /**
     * Runs each time the screen becomes visible. It first asks the user to turn Bluetooth on; if
     * there is no saved address it opens device selection; otherwise it reconnects.
     */
    @Override
    public void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else if (bluetoothConnectionManager.getSavedBtAddress() == null) {
            // if saved address is blank, prompt for connection so a first is always made
            chooseDeviceForBtConnection();
        } else {
            // The manager connects using its own saved address, the one checked just above.
            bluetoothConnectionManager.attemptConnection();
        }
    }

    /**
     * Undoes onCreate: it releases the wake lock, closes any open log, and removes every listener
     * onCreate registered. It also disconnects the shared Bluetooth link.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // isHeld() prevents releasing a lock that was never acquired or was already released.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "error closing log writer", e);
            }
            logWriter = null;
        }
        SensorConfigManager.getInstance(this).removeSensorConfigChangedListener(sensorConfigChangedListener);
        LincLocationManager.getInstance(this).unsubscribe(locationListener);
        SensorLincClient.getInstance(this).removeListener(sensorListener);
        bluetoothConnectionManager.removeStatusListener(bluetoothStatusListener);
        // Drops the Bluetooth connection when this screen is destroyed.
        BluetoothConnectionManager.getInstance().disconnectFromBtDevice();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds the linc_activity menu items on top of those from the superclass.
        getMenuInflater().inflate(R.menu.linc_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_uart) {
            // commitAllowingStateLoss adds the sheet without throwing if the activity state has
            // already been saved.
            getSupportFragmentManager().beginTransaction().add(new SendUartBottomSheet(), "Send UART").commitAllowingStateLoss();
            return true;
        } else if (item.getItemId() == R.id.live_plot) {
            startActivity(new Intent(this, LivePlotActivity.class));
            return true;
        } else {
            // Any other item goes to the superclass.
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets up the connect button and the record toggle. It is called from onCreate and again after
     * Bluetooth is turned on, which sets the same listeners a second time.
     */
    private void setupOscilloscope() {
        // Initialize the connect button with a listener that launches the
        // DeviceListActivity
        mBTStatus = findViewById(R.id.txt_btstatus);

        findViewById(R.id.button_connect).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Launch the DeviceListActivity to see devices
                chooseDeviceForBtConnection();
            }
        });

        // The record toggle uses recordCheckedChangeListener, which opens and closes logWriter.
        CompoundButton record_button = findViewById(R.id.togglerecord);
        record_button.setOnCheckedChangeListener(recordCheckedChangeListener);
    }

    /**
     * Removal happens only through the positive button; the neutral button just closes the dialog.
     */
    private void promptConfirmRemoveSensor(final Sensor sensor) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove_sensor_title)
                .setMessage(R.string.remove_sensor_message)
                .setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmRemoveSensor(sensor);
                    }
                })
                .setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).show();
    }

    /**
     * Removes the entry and its three lines. A later datum from the same pair builds a new entry
     * with the next three chart colors.
     */
    private void onConfirmRemoveSensor(Sensor sensor) {
        sensors.remove(sensor);
        listAdapter.notifyDataSetChanged();
        graphView.removeSeries(sensor.series);
        graphView.removeSeries(sensor.series2);
        graphView.removeSeries(sensor.series3);
    }

    /**
     * Opens DeviceListActivity only when fine location permission is held. Otherwise it asks for
     * the permission on API 23 and later and returns, so the user has to choose a device again
     * afterwards.
     */
    private void chooseDeviceForBtConnection() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        } else {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivity(serverIntent);
        }
    }

    /**
     * Handles only REQUEST_ENABLE_BT. Success sets up the buttons again, and a refusal or error
     * closes the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up the session
                    setupOscilloscope();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    /**
     * Reads the address from the private PREFERENCES_FILE and returns DEFAULT_BT_ADDRESS, which is
     * null, when nothing is saved.
     */
    private String getSavedBtAddress() {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return settings.getString(BT_ADDRESS_SAVED, DEFAULT_BT_ADDRESS);
    }

    /**
     * commit() writes synchronously, unlike the apply() used for the location preference.
     */
    private void saveBtAddress(String btAddress) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BT_ADDRESS_SAVED, btAddress);
        editor.commit();
    }

    /**
     * Screens for the top-level navigation; their order must match the labels from
     * getNavigationOptionLabels.
     */
    @Override
    protected Class[] getNavigationOptions() {
        return new Class[] { LINC021.class, LogListActivity.class };
    }

    @Override
    protected String[] getNavigationOptionLabels() {
        // Labels come from the navigation_options string array, one for each class above and in
        // the same order.
        return getResources().getStringArray(R.array.navigation_options);
    }

    /**
     * Receives connection status changes from the shared manager and updates mBTStatus text and
     * color to match.
     */
    private BluetoothConnectionManager.BluetoothConnectionStatusListener bluetoothStatusListener = new BluetoothConnectionManager.BluetoothConnectionStatusListener() {
        @Override
        public void onStatusChanged(BluetoothConnectionManager.Status status) {
            // Any status other than Connected or Connecting empties the sensor list and the graph,
            // so after reconnecting each sensor is rebuilt from its next datum.
            if(status == BluetoothConnectionManager.Status.Connected) {
                // The device name comes from the manager and appears both in the status line and
                // in a toast.
                String connectedTo = bluetoothConnectionManager.getConnectedDeviceName();
                mBTStatus.setText(R.string.title_connected_to);
                mBTStatus.append(" " + connectedTo);
                mBTStatus.setTextColor(Color.GREEN);
                Toast.makeText(LINC021.this, "Connected to " + connectedTo, Toast.LENGTH_SHORT).show();
            } else if (status == BluetoothConnectionManager.Status.Connecting) {
                mBTStatus.setTextColor(0xB8B8B800);
                mBTStatus.setText(R.string.title_connecting);
            } else {
                mBTStatus.setText(R.string.title_not_connected);
                mBTStatus.setTextColor(Color.RED);
                // Clearing sensors, the adapter and all series together keeps the list and graph
                // in step.
                sensors.clear();
                listAdapter.notifyDataSetChanged();
                graphView.removeAllSeries();
                sensorsList.setVisibility(View.GONE);
                sensorsEmpty.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Holds a row's ten text views so getView looks them up once per inflated row; it is stored as
     * the row view's tag.
     */
    private class ViewHolder {
        TextView sensorName;
        TextView sensorOutputType;
        TextView sensorOutputValue;
        TextView sensorOutputUnit;
        TextView sensorOutput2Type;
        TextView sensorOutput2Value;
        TextView sensorOutput2Unit;
        TextView sensorOutput3Type;
        TextView sensorOutput3Value;
        TextView sensorOutput3Unit;

        ViewHolder(View root) {
            sensorName = root.findViewById(R.id.sensor_name);
            sensorOutputType = root.findViewById(R.id.sensor_output_type);
            sensorOutputValue = root.findViewById(R.id.sensor_output_value);
            sensorOutputUnit = root.findViewById(R.id.sensor_output_unit);
            sensorOutput2Type = root.findViewById(R.id.sensor_output2_type);
            sensorOutput2Value = root.findViewById(R.id.sensor_output2_value);
            sensorOutput2Unit = root.findViewById(R.id.sensor_output2_unit);
            sensorOutput3Type = root.findViewById(R.id.sensor_output3_type);
            sensorOutput3Value = root.findViewById(R.id.sensor_output3_value);
            sensorOutput3Unit = root.findViewById(R.id.sensor_output3_unit);
        }
    }

    /**
     * Builds the sensor rows straight from sensors, so callers must call notifyDataSetChanged
     * after every change to that list.
     */
    private BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return sensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the sensor's serial number, not its position.
            return sensors.get(position).config.serialNumber;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when there is no recycled view; recycled rows already
            // carry their ViewHolder tag.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.main_sensor_row, parent, false);
                assert convertView != null;
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            ViewHolder vh = (ViewHolder)convertView.getTag();

            Sensor sensor = (Sensor) getItem(position);
            vh.sensorName.setText(sensor.config.sensorName);

            // Channel 1 views stay visible and are only blanked when inactive, while channels 2
            // and 3 also hide their views, so a recycled row must set text and visibility on both
            // branches.
            if (sensor.lastDatum.channels[0].active) {
                vh.sensorOutputType.setText(sensor.lastDatum.channels[0].name);
                // Values show with three decimals, so 2.5 appears as "2.500".
                vh.sensorOutputValue.setText(String.format("%.3f", sensor.lastDatum.channels[0].value));
                vh.sensorOutputUnit.setText(sensor.lastDatum.channels[0].unit);
            } else {
                vh.sensorOutputType.setText("");
                vh.sensorOutputValue.setText("");
                vh.sensorOutputUnit.setText("");
            }

            if (sensor.lastDatum.channels[1].active) {
                vh.sensorOutput2Type.setText(sensor.lastDatum.channels[1].name);
                vh.sensorOutput2Type.setVisibility(View.VISIBLE);
                vh.sensorOutput2Value.setText(String.format("%.3f", sensor.lastDatum.channels[1].value));
                vh.sensorOutput2Value.setVisibility(View.VISIBLE);
                vh.sensorOutput2Unit.setText(sensor.lastDatum.channels[1].unit);
                vh.sensorOutput2Unit.setVisibility(View.VISIBLE);
            } else {
                vh.sensorOutput2Type.setText("");
                vh.sensorOutput2Type.setVisibility(View.GONE);
                vh.sensorOutput2Value.setText("");
                vh.sensorOutput2Value.setVisibility(View.GONE);
                vh.sensorOutput2Unit.setText("");
                vh.sensorOutput2Unit.setVisibility(View.GONE);
            }

            if (sensor.lastDatum.channels[2].active) {
                vh.sensorOutput3Type.setText(sensor.lastDatum.channels[2].name);
                vh.sensorOutput3Type.setVisibility(View.VISIBLE);
                vh.sensorOutput3Value.setText(String.format("%.3f", sensor.lastDatum.channels[2].value));
                vh.sensorOutput3Value.setVisibility(View.VISIBLE);
                vh.sensorOutput3Unit.setText(sensor.lastDatum.channels[2].unit);
                vh.sensorOutput3Unit.setVisibility(View.VISIBLE);
            } else {
                vh.sensorOutput3Type.setText("");
                vh.sensorOutput3Type.setVisibility(View.GONE);
                vh.sensorOutput3Value.setText("");
                vh.sensorOutput3Value.setVisibility(View.GONE);
                vh.sensorOutput3Unit.setText("");
                vh.sensorOutput3Unit.setVisibility(View.GONE);
            }

            return convertView;
        }
    };

    /**
     * Replaces the stored config on every matching entry so the row shows the new sensor name at
     * once; configs for pairs not in the list are ignored.
     */
    private SensorConfigManager.SensorConfigChangedListener sensorConfigChangedListener = new SensorConfigManager.SensorConfigChangedListener() {
        @Override
        public void onSensorConfigChanged(SensorConfig config) {
            for (Sensor sensor : sensors) {
                if (sensor.config.canId == config.canId
                    && sensor.config.serialNumber == config.serialNumber) {
                    sensor.config = config;
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
