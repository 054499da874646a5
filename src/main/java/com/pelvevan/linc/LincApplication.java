/*
 * Keeps the application instance in a static field and starts both Bluetooth connection managers
 * when the process starts, before any activity is created.
 */
package com.pelvevan.linc;

import android.app.Application;

import com.pelvevan.linc.core.bluetooth.BluetoothConnectionManager;
import com.pelvevan.linc.core.bluetooth.BluetoothLeConnectionManager;

public class LincApplication extends Application {

    /**
     * Set in onCreate and returned by getInstance; it is null until onCreate has run.
     */
    private static LincApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        BluetoothConnectionManager.init(this);
        BluetoothLeConnectionManager.init(this);
    }

    public static LincApplication getInstance() {
        return instance;
    }
}
