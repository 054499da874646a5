/*
 * Keeps one process-wide RFCOMM client whose connect call stops any running link, reports
 * CONNECTING and starts a ConnectionThread. That thread opens a serial-port socket to the device,
 * reports the device name and CONNECTED, then reads bytes. It cuts out frames running from a start
 * byte to an end byte and passes each one LincBluetoothDecoder accepts to LincMessageBus, on the
 * reading thread. Every state and text goes to whichever handler was last passed to getInstance. A
 * cancelled flag on the thread keeps a deliberate stop from also being reported as a failure.
 */
package com.pelvevan.linc.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Classic Bluetooth (RFCOMM) link to one LINC device. It reports its state to the handler it was
 * given and passes every decoded frame to LincMessageBus.
 */
public class BluetoothRfcommClient {
    private static final String TAG = "BluetoothRfcommClient";

    // Handler message types, as read by BluetoothConnectionManager
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Bundle keys of the MESSAGE_DEVICE_NAME and MESSAGE_TOAST texts
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Connection states, sent as arg1 of MESSAGE_STATE_CHANGE
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /** Serial port profile */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothRfcommClient instance;

    private Handler handler;
    private ConnectionThread connectionThread;

    /**
     * Returns the one client, now reporting to the given handler.
     */
    public static synchronized BluetoothRfcommClient getInstance(Handler handler) {
        if (instance == null) {
            instance = new BluetoothRfcommClient();
        }
        instance.handler = handler;
        return instance;
    }

    /**
     * Drops any earlier link and connects to the device off the main thread.
     */
    public synchronized void connect(BluetoothDevice device) {
        // Cancelling first keeps at most one thread; the old thread is marked cancelled, so its
        // socket failure sends no STATE_NONE after this CONNECTING.
        cancelConnection();
        sendState(STATE_CONNECTING);
        connectionThread = new ConnectionThread(device);
        connectionThread.start();
    }

    public synchronized void stop() {
        cancelConnection();
        // Sent here because the cancelled thread itself stays silent.
        sendState(STATE_NONE);
    }

    private void cancelConnection() {
        if (connectionThread != null) {
            connectionThread.cancel();
            connectionThread = null;
        }
    }

    private void sendState(int state) {
        // The state travels as arg1; arg2 is fixed at -1.
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    private void sendString(int what, String key, String value) {
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private class ConnectionThread extends Thread {
        private final BluetoothDevice device;
        /**
         * Volatile because cancel runs on another thread and must see the socket that run
         * assigned, so closing it can break a blocked connect or read.
         */
        private volatile BluetoothSocket socket;
        private volatile boolean cancelled = false;

        ConnectionThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    // discovery slows the connection down
                    adapter.cancelDiscovery();
                }
                socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                // Blocks until connected or failed; a cancel closes the socket and lands in the
                // catch below as an IOException.
                socket.connect();
                in = socket.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                closeSocket();
                // Only a failure nobody asked for is shown to the user.
                if (!cancelled) {
                    sendString(MESSAGE_TOAST, TOAST, "Unable to connect device");
                    sendState(STATE_NONE);
                }
                return;
            }

            sendString(MESSAGE_DEVICE_NAME, DEVICE_NAME, device.getName());
            sendState(STATE_CONNECTED);

            byte[] buffer = new byte[1024];
            // Holds one frame, start and end bytes included, up to 1024 bytes.
            byte[] frame = new byte[1024];
            // -1 while outside a frame
            int frameLength = -1;
            try {
                int bytes;
                while ((bytes = in.read(buffer)) != -1) {
                    for (int i = 0; i < bytes; i++) {
                        // Masked to 0 to 255 so the signed byte compares with the marker
                        // constants.
                        int value = buffer[i] & 0xFF;
                        // a start byte drops any partial frame
                        if (value == LincBluetoothDecoder.FRAME_START) {
                            // The start byte then falls through and is stored as byte 0 of the new
                            // frame.
                            frameLength = 0;
                        }
                        if (frameLength < 0) {
                            continue;
                        }
                        // A frame that reaches 1024 bytes without its end byte is dropped, and
                        // bytes are skipped until the next start byte.
                        if (frameLength == frame.length) {
                            frameLength = -1;
                            continue;
                        }
                        frame[frameLength++] = buffer[i];
                        if (value == LincBluetoothDecoder.FRAME_END) {
                            // The decoder gets the frame with both markers and its length: for a
                            // start byte, 19 payload bytes and an end byte, frameLength is 21.
                            LincBluetoothMessage message = LincBluetoothDecoder.decodeMessage(frame, frameLength);
                            // Frames the decoder rejects with null are dropped without notice.
                            if (message != null) {
                                LincMessageBus.getInstance().onLincMessageReceived(message);
                            }
                            frameLength = -1;
                        }
                    }
                }
                // End of stream takes the same path as a read error, so the socket is closed and
                // the loss reported once.
                throw new IOException("end of stream");
            } catch (IOException e) {
                closeSocket();
                if (!cancelled) {
                    Log.e(TAG, "connection lost", e);
                    sendString(MESSAGE_TOAST, TOAST, "Device connection was lost");
                    sendState(STATE_NONE);
                }
            }
        }

        void cancel() {
            // Set before closing, so the IOException the close causes in run finds the flag
            // already set.
            cancelled = true;
            closeSocket();
        }

        private void closeSocket() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close of socket failed", e);
            }
        }
    }
}
