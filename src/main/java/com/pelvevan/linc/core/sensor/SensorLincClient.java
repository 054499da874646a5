/*
 * Turns each Bluetooth message from LincMessageBus into a SensorDatum and hands it to subscribed
 * listeners on the main thread. getInstance creates the single instance on first use, gives it a
 * main-looper Handler and registers it with the bus. onMessageReceived then looks up the sensor's
 * config through the local sensors cache, copies the raw channel values, scales the active
 * channels, and posts one Runnable per listener. The cache gains an entry the first time a
 * canId/serial pair is seen, and a config-changed listener replaces entries that are already
 * cached.
 */
package com.pelvevan.linc.core.sensor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvevan.linc.core.bluetooth.LincBluetoothMessage;
import com.pelvevan.linc.core.bluetooth.LincMessageBus;
import com.pelvevan.linc.core.sensorconfig.SensorChannelConfig;
import com.pelvevan.linc.core.sensorconfig.SensorConfig;
import com.pelvevan.linc.core.sensorconfig.SensorConfigManager;

import java.util.ArrayList;

/**
 * Publishes SensorDatum objects to other components within the app.
 */
public class SensorLincClient implements LincMessageBus.LincBluetoothListener {

    /** Listener interface for subscribing to sensor events */
    public interface SensorListener {
        /**
         * Invoked on the main thread through the Handler, once per message for each listener
         * registered when that message arrived.
         */
        public void onSensorDatumReceived(SensorDatum datum);
    }

    /**
     * The Context is only used on the first call; later calls return the existing instance
     * unchanged. The Handler is assigned before the bus registration, so the bus cannot deliver a
     * message before the handler exists.
     */
    public static SensorLincClient getInstance(Context context) {
        if (instance == null) {
            instance = new SensorLincClient(context);
            instance.mainThreadHandler = new Handler(Looper.getMainLooper());
            LincMessageBus.getInstance().addListener(instance);
        }
        return instance;
    }

    private SensorLincClient(Context context) {
        this.context = context;

        // A changed config for a sensor not yet cached is ignored here, because getConfig fetches
        // a current copy on that sensor's first message; removing and re-adding also moves the
        // entry to the end of the list.
        SensorConfigManager.getInstance(context).addSensorConfigChangedListener(new SensorConfigManager.SensorConfigChangedListener() {
            public void onSensorConfigChanged(SensorConfig config) {
                SensorConfig previousConfig = null;
                for (SensorConfig cur : sensors) {
                    if (cur.canId == config.canId && cur.serialNumber == config.serialNumber) {
                        previousConfig = cur;
                        break;
                    }
                }
                if (previousConfig != null) {
                    sensors.remove(previousConfig);
                    sensors.add(config);
                }
            }
        });
    }

    public synchronized void addListener(SensorListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(SensorListener listener) {
        listeners.remove(listener);
    }

    /**
     * The datum is built once, on the thread the bus calls from, and the same object is passed to
     * every listener; each Runnable captures its own listener so delivery happens later on the
     * main thread.
     */
    public synchronized void onMessageReceived(final LincBluetoothMessage message) {
        final SensorDatum datum = interpretLincMessage(message);
        for (final SensorListener listener : listeners) {
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    listener.onSensorDatumReceived(datum);
                }
            });
        }
    }

    /**
     * All three raw values are copied whether or not a channel is active; inactive channels keep
     * value 0, active false and null name and unit. The timestamp is uptime in milliseconds, not
     * wall-clock time.
     */
    private SensorDatum interpretLincMessage(LincBluetoothMessage message) {
        SensorConfig config = getConfig(message.canId, message.serialNumber);
        SensorDatum datum = new SensorDatum();
        datum.canId = message.canId;
        datum.serialNumber = message.serialNumber;
        datum.sensorName = config.sensorName;
        datum.channels[0].rawValue = message.channel1;
        datum.channels[1].rawValue = message.channel2;
        datum.channels[2].rawValue = message.channel3;
        for (int i = 0; i < 3; i++) {
            processChannel(config.channels[i], datum.channels[i]);
        }

        datum.timestamp = SystemClock.uptimeMillis();
        return datum;
    }

    private static void processChannel(SensorChannelConfig config, SensorChannelDatum datum) {
        if (config == null || !config.active) {
            return;
        }
        datum.active = true;
        datum.name = config.channelName;
        // Example: rawValue 512 with gain 0.01 and offset -1 gives 512 * 0.01 - 1 = 4.12.
        datum.value = datum.rawValue * config.gain + config.offset;
        datum.unit = config.unit;
    }

    /** Returns the config for the given sensor.  If it is not cached yet, it is fetched from the SensorConfigManager and cached. */
    private SensorConfig getConfig(int canId, int serialNumber) {
        SensorConfig config = null;
        for (SensorConfig cur : sensors) {
            if (cur.canId == canId && cur.serialNumber == serialNumber) {
                config = cur;
                break;
            }
        }
        // On a miss the manager's config is appended, so later messages from the same sensor are
        // found by the linear scan above.
        if (config == null) {
            config = SensorConfigManager.getInstance(context).getSensorConfig(canId, serialNumber);
            sensors.add(config);
        }
        return config;
    }

    private static SensorLincClient instance;

    private ArrayList<SensorListener> listeners = new ArrayList<SensorListener>();
    private Handler mainThreadHandler;
    private Context context;
    /**
     * Configs cached per canId and serial number pair and searched linearly; shared with the
     * config-changed listener.
     */
    private ArrayList<SensorConfig> sensors = new ArrayList<SensorConfig>();
}
