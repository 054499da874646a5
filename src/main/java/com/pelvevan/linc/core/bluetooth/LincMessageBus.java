/*
 * Process-wide singleton that hands each decoded message to every registered listener, in the
 * order the listeners were added.
 */
package com.pelvevan.linc.core.bluetooth;

import java.util.ArrayList;

// Passes decoded messages on to all registered listeners
public class LincMessageBus {

    private static LincMessageBus instance;

    public static LincMessageBus getInstance() {
        // Created lazily on first use, so listeners can register before any message arrives.
        if (instance == null) {
            instance = new LincMessageBus();
        }

        return instance;
    }

    private ArrayList<LincBluetoothListener> listeners = new ArrayList<>();

    public interface LincBluetoothListener {
        void onMessageReceived(LincBluetoothMessage message);
    }

    public void addListener(LincBluetoothListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LincBluetoothListener listener) {
        listeners.remove(listener);
    }

    /**
     * Package-private, so only code in this package can publish; listeners run synchronously on
     * the caller's thread.
     */
    void onLincMessageReceived(LincBluetoothMessage message) {

        for (LincBluetoothListener listener : listeners) {
            listener.onMessageReceived(message);
        }

    }
}
