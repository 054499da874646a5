/*
 * Stores sensor configs as JSON in private SharedPreferences, keyed by the "canId:serialNumber"
 * id. Every caller shares one lazily created instance. A lookup with no stored entry builds a
 * default from the bundled asset entry for that CAN id. If there is none, it falls back to a blank
 * three-channel config, and either result is saved at once. Every save notifies registered
 * listeners synchronously, in the order they were added.
 */
package com.pelvevan.linc.core.sensorconfig;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SensorConfigManager {
    private static final String TAG = "SensorConfigManager";

    public interface SensorConfigChangedListener {
        public void onSensorConfigChanged(SensorConfig sensorConfig);
    }

    private static final String PREFS_KEY = "SensorConfig";
    private static SensorConfigManager instance;
    private Gson gson;
    private SharedPreferences sharedPreferences;
    private ArrayList<SensorConfigChangedListener> configChangedListeners;
    private Application application;


    /**
     * Not synchronized, and only the first caller's context is used; later contexts are ignored.
     */
    public static SensorConfigManager getInstance(Context context) {
        if(instance == null) {
            instance = new SensorConfigManager(context);
        }
        return instance;
    }

    private SensorConfigManager(Context context)
    {
        gson = new Gson();
        configChangedListeners = new ArrayList<>();
        // Keeps the application context so the singleton does not retain whatever context created
        // it.
        application = (Application) context.getApplicationContext();
    }

    public void resetSavedConfigs()
    {
        // apply() writes in the background, and listeners are not told. Later lookups rebuild
        // defaults and save them.
        getSharedPreferences().edit().clear().apply();
    }

    public SensorConfig getSensorConfig(int canId, int serialNumber) {

        SensorConfig config;
        String uniqueId = SensorConfig.uniqueId(canId, serialNumber);

        String encodedConfig = getSharedPreferences().getString(uniqueId, null);
        if (encodedConfig != null) {
            Log.d(TAG, String.format("found saved config for %d %d", canId, serialNumber));
            config = gson.fromJson(encodedConfig, SensorConfig.class);
            // Stored JSON without a channels field gets three blank channels. The repaired config
            // is returned but not written back.
            if (config.channels == null) {
                config.channels = new SensorChannelConfig[] {
                        new SensorChannelConfig(),
                        new SensorChannelConfig(),
                        new SensorChannelConfig()};
            }
        } else {
            config = getDefaultConfig(canId, serialNumber);
            // and save it so we don't try to load default each time we look it up
            saveSensorConfig(config);
        }

        return config;
    }

    public void saveSensorConfig(SensorConfig config) {
        String uniqueId = SensorConfig.uniqueId(config.canId, config.serialNumber);
        String encodedConfig = gson.toJson(config);
        // commit() writes synchronously, so the entry is on disk before listeners run.
        getSharedPreferences().edit().putString(uniqueId, encodedConfig).commit();

        // Listeners get the same config object on the caller's thread. Adding or removing a
        // listener from inside this loop makes the ArrayList iterator throw
        // ConcurrentModificationException.
        for (SensorConfigChangedListener listener : configChangedListeners) {
            listener.onSensorConfigChanged(config);
        }
    }

    public void addSensorConfigChangedListener(SensorConfigChangedListener listener)
    {
        configChangedListeners.add(listener);
    }
    public void removeSensorConfigChangedListener(SensorConfigChangedListener listener)
    {
        configChangedListeners.remove(listener);
    }

    private SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = application.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    /**
     * A failure to read the asset is logged and treated as having no default.
     */
    private SensorConfig getDefaultConfig(int canId, int serialNumber) {
        SensorConfig defaultConfig = null;
        try {
            defaultConfig = getDefaultConfig(canId);
            if (defaultConfig != null) {
                // Asset entries are per CAN id, so both the name and serial number are set for
                // this sensor. For example, canId 5 and serial 1234 get the name "5:1234".
                defaultConfig.sensorName = SensorConfig.uniqueId(canId, serialNumber);
            }
        } catch (IOException e) {
            Log.e(TAG, "couldn't read default config", e);
        }

        SensorConfig config;

        if (defaultConfig == null) {
            config = new SensorConfig(canId, serialNumber);
        } else {
            config = defaultConfig;
            config.serialNumber = serialNumber;
        }

        return config;
    }

    /**
     * Rereads and parses the whole asset on every call. The first entry whose canId matches wins.
     */
    private SensorConfig getDefaultConfig(int canId) throws IOException {
        Log.d(TAG, "loading default config for :" + canId);

        InputStream is = application.getAssets().open("sensordefaults.json");
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                // Dropping line breaks is harmless for JSON parsing.
                stringBuilder.append(line);
            }
        } finally {
            bufferedReader.close();
        }
        String encodedConfigs = stringBuilder.toString();
        SensorConfig[] configs = gson.fromJson(encodedConfigs, SensorConfig[].class);
        for (SensorConfig config : configs) {
            if (config.canId == canId) {
                Log.d(TAG, "found default config");
                return config;
            }
        }

        Log.w(TAG, "no default config available");
        return null;
    }
}
