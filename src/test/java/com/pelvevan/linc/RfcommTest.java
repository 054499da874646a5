/*
 * Tests the classic Bluetooth link. BluetoothConnectionManager connects an RFCOMM socket to a
 * saved or given address and reports Connecting, Connected and NotConnected to its listeners and
 * to the status text. LincBluetoothDecoder turns 21-byte frames from the socket into sensor rows
 * on the main screen. Frames may arrive split across reads, and losing the link clears the list.
 */
package com.pelvevan.linc;

import static com.pelvevan.linc.core.bluetooth.BluetoothConnectionManager.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.linc.core.bluetooth.BluetoothConnectionManager;
import com.pelvevan.linc.core.bluetooth.LincBluetoothDecoder;
import com.pelvevan.linc.core.bluetooth.LincBluetoothMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RfcommTest extends LincTestSupport {
    private static final String MAC = "00:11:22:33:44:55";

    // The shadow hands every caller the same socket, so this is the one the client connects.
    private static BluetoothSocket socketOf(String name) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void savedAddressConnectsAndListsSensorsUntilLinkDrops() throws Exception {
        BluetoothSocket socket = socketOf("LINC-7");
        // Holding the connect open lets the test see the Connecting state before the link comes
        // up.
        shadowOf(socket).blockConnect();
        // Saving the address under BT_Address in LRHPrefs makes the main screen connect on its own
        // at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("LRHPrefs", 0).edit().putString("BT_Address", MAC).commit();
        LINC021 activity = startMain();
        TextView status = activity.findViewById(R.id.txt_btstatus);
        ListView list = activity.findViewById(R.id.main_sensors_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connecting…", status.getText().toString());

        shadowOf(socket).unblockConnect();
        waitFor(() -> status.getText().toString().startsWith("Connected"));
        assertEquals("Connected to LINC-7", status.getText().toString());

        byte[] a = frame(1, 12345, 650, 0, 7), b = frame(1, 100, 500, 0, 9);
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        feeder.write(a, 0, 5);
        feeder.flush();
        // Frame a arrives in two writes, 5 bytes and then 16, with the first 9 bytes of b
        // attached, so the reader has to keep partial frames between reads.
        feeder.write(a, 5, 16);
        feeder.write(b, 0, 9);
        feeder.flush();
        // Only a is complete at this point, so exactly one row appears; the last 12 bytes of b
        // then complete the second row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        feeder.write(b, 9, 12);
        feeder.flush();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Raw 12345 shows as 123.450 psi and raw 650 as 25.000 C.
        assertEquals("1:7 Pressure 123.450 psi Temperature 25.000 C", row(activity, 0));
        assertEquals("1:9 Pressure 1.000 psi Temperature 10.000 C", row(activity, 1));

        // Closing the input ends the stream, which the manager treats as a lost link.
        feeder.close();
        waitFor(() -> status.getText().toString().equals("Not connected"));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void decoderAndStatusRules() throws Exception {
        byte[] f = frame(0, 1, 0xFFFF, 0x1234, 42);
        // Overwriting bytes 1 to 3 changes the decoded canId to 258, while the other fields keep
        // the values passed to frame.
        f[1] = 'B';
        f[2] = 'A';
        f[3] = 'C';
        LincBluetoothMessage m = LincBluetoothDecoder.decodeMessage(f, 21);
        assertEquals(Arrays.asList(258, 1, 65535, 0x1234, 42),
                Arrays.asList(m.canId, m.channel1, m.channel2, m.channel3, m.serialNumber));
        // A length of 20 is one byte short of a frame, so nothing is decoded.
        assertNull(LincBluetoothDecoder.decodeMessage(f, 20));
        f[20] = 'A';
        // Changing only the final byte makes the frame invalid.
        assertNull(LincBluetoothDecoder.decodeMessage(f, 21));
        f = frame(1, 1, 1, 1, 1);
        f[0] = (byte) 0xF2;
        // Likewise, changing the first byte rejects an otherwise valid frame.
        assertNull(LincBluetoothDecoder.decodeMessage(f, 21));

        BluetoothSocket socket = socketOf("LINC-9");
        BluetoothConnectionManager manager = BluetoothConnectionManager.getInstance();
        List<BluetoothConnectionManager.Status> seen = new ArrayList<>();
        manager.addStatusListener(seen::add);
        shadowOf(socket).blockConnect();
        manager.connectToBtAddress(MAC);
        shadowOf(Looper.getMainLooper()).idle();
        // While the connect is held, the listener has seen only Connecting.
        assertEquals(Arrays.asList(Connecting), seen);
        shadowOf(socket).unblockConnect();
        waitFor(() -> seen.size() == 2);
        assertEquals(Connected, manager.getStatus());
        // The device name comes from the shadow device named in socketOf.
        assertEquals("LINC-9", manager.getConnectedDeviceName());

        // Reconnecting drops the first link silently; the new connect is refused.
        shadowOf(socket).setConnectException(new IOException("refused"));
        manager.connectToBtAddress(MAC);
        waitFor(() -> seen.size() == 4);
        assertEquals(Arrays.asList(Connecting, Connected, Connecting, NotConnected), seen);
        shadowOf(socket).getInputStreamFeeder().close();
    }
}
