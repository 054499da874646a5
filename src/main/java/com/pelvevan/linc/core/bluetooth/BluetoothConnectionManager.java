/*
 * Keeps one app-wide classic Bluetooth connection to a device whose address is remembered in
 * shared preferences. init must run before getInstance can hand out the single instance. The
 * constructor wires an RFCOMM client to mHandler, which receives state, device-name and toast
 * messages. It turns state changes into a Status that is pushed to every registered listener.
 * attemptConnection reconnects to the saved address, while connectToBtAddress connects and stores
 * a new address.
 */
package com.pelvevan.linc.core.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;

public class BluetoothConnectionManager {

    private static final String PREFERENCES_FILE = "LRHPrefs";

    private static BluetoothConnectionManager instance = null;

    public static BluetoothConnectionManager getInstance() {
        // Throws instead of creating lazily because the instance needs the Application, which only
        // init receives.
        if (instance == null) {
            throw new IllegalStateException("Must call BluetoothConnectionManager.init() from Application onCreate");
        }
        return instance;
    }

    private BluetoothConnectionManager(Application application) {
        this.application = application;
        // mHandler is already set here, since field initializers run before the constructor body.
        bluetoothRfcommClient = BluetoothRfcommClient.getInstance(mHandler);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static void init(Application application) {
        // Each call builds a new instance and replaces any earlier one.
        instance = new BluetoothConnectionManager(application);
    }

    /**
     * A null default makes getSavedBtAddress return null when no address was ever saved, which
     * attemptConnection checks for.
     */
    private static final String DEFAULT_BT_ADDRESS = null;
    private static final String BT_ADDRESS_SAVED = "BT_Address";

    private Application application;
    private BluetoothRfcommClient bluetoothRfcommClient;
    private BluetoothAdapter bluetoothAdapter;

    public enum Status {
        NotConnected,
        Connecting,
        Connected
    }

    private Status status = Status.NotConnected;
    public String connectedDeviceName;

    private ArrayList<BluetoothConnectionStatusListener> statusListeners = new ArrayList<>();

    /**
     * Built with no Looper argument, so it binds to the Looper of the thread that runs init and
     * delivers messages there; the Handler constructor throws if that thread has no Looper.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();

            if (msg.what == BluetoothRfcommClient.MESSAGE_STATE_CHANGE) {
                if (msg.arg1 == BluetoothRfcommClient.STATE_CONNECTED) {
                    status = Status.Connected;
                } else if (msg.arg1 == BluetoothRfcommClient.STATE_CONNECTING) {
                    status = Status.Connecting;
                } else if (msg.arg1 == BluetoothRfcommClient.STATE_NONE) {
                    status = Status.NotConnected;
                }

                // Listeners are told on every state message, even when arg1 matches none of the
                // three states and status is unchanged; adding or removing a listener from inside
                // onStatusChanged would end this for-each loop with a
                // ConcurrentModificationException.
                for (BluetoothConnectionStatusListener listener : statusListeners) {
                    listener.onStatusChanged(status);
                }
            } else if (msg.what == BluetoothRfcommClient.MESSAGE_DEVICE_NAME) {
                // save the connected device's name
                assert data != null;
                connectedDeviceName = data.getString(BluetoothRfcommClient.DEVICE_NAME);

            } else if (msg.what == BluetoothRfcommClient.MESSAGE_TOAST) {
                assert data != null;
                Toast.makeText(application, data.getString(BluetoothRfcommClient.TOAST), Toast.LENGTH_SHORT).show();
            }

        }
    };

    public Status getStatus() {
        return status;
    }

    public String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    public interface BluetoothConnectionStatusListener {
        void onStatusChanged(Status status);
    }

    public void addStatusListener(BluetoothConnectionStatusListener listener) {
        statusListeners.add(listener);
    }

    public boolean removeStatusListener(BluetoothConnectionStatusListener listener) {
        return statusListeners.remove(listener);
    }

    public void attemptConnection() {
        String savedBtAddress = getSavedBtAddress();

        boolean btEnabled = bluetoothAdapter.isEnabled();
        // Connects only when an address is saved, the adapter is on and no connection is up or in
        // progress, so repeated calls while Connecting or Connected do nothing.
        if (savedBtAddress != null && btEnabled && (status == Status.NotConnected)) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(savedBtAddress);
            bluetoothRfcommClient.connect(device);
        }
    }

    public void connectToBtAddress(String address) {
        // Unlike attemptConnection, this checks neither status nor whether the adapter is enabled;
        // the address is saved after connect is called and becomes the target of later
        // attemptConnection calls.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        bluetoothRfcommClient.connect(device);
        saveBtAddress(address);
    }

    public void disconnectFromBtDevice() {

        bluetoothRfcommClient.stop();

    }

    public String getSavedBtAddress() {
        // Restore preferences
        SharedPreferences settings = application.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return settings.getString(BT_ADDRESS_SAVED, DEFAULT_BT_ADDRESS);
    }

    private void saveBtAddress(String btAddress) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getSavedBtAddress already sees the new value.
        application.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(BT_ADDRESS_SAVED, btAddress)
                .apply();
    }

}
