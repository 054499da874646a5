/*
 * Tests the Send UART sheet opened from the main screen's menu. The sheet lists connected BLE
 * peripherals and fills in the serial from the device name. On send it writes a LincUartMessage
 * string to the chosen peripheral's GATT. Empty or bad input raises a toast instead of a write,
 * and the value picker's maximum follows the chosen action.
 */
package com.pelvevan.linc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.pelvevan.linc.core.uart.LincUartMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SendUartTest extends LincTestSupport {

    private static View openSheet(LINC021 activity) {
        shadowOf(activity).clickMenuItem(R.id.send_uart);
        // Idling lets the fragment transaction commit, so the sheet can then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("Send UART").getView();
    }

    // Robolectric's NumberPicker keeps its change listener in the shadow, so it is called from there.
    private static void pick(View sheet, int id, int value) {
        NumberPicker picker = sheet.findViewById(id);
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
        if (listener != null) {
            listener.onValueChange(picker, old, value);
        }
    }

    private static void send(View sheet) {
        ((Toolbar) sheet.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.send, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendUartWritesMessageToPickedPeripheral() {
        BluetoothGatt gatt = BleUartTest.connect("00:11:22:33:44:01", "LINC1234");
        View sheet = openSheet(startMain());

        // The connected peripheral named LINC1234 is selected by default, and its serial field
        // shows 1234.
        assertEquals("LINC1234", ((Spinner) sheet.findViewById(R.id.device_picker)).getSelectedItem().toString());
        assertEquals("1234", ((EditText) sheet.findViewById(R.id.serial_number)).getText().toString());
        // Picks go through pick so that the sheet's change listener sees them.
        pick(sheet, R.id.numberPickerAction, 3);
        pick(sheet, R.id.numberPicker1, 1000);
        send(sheet);

        // command 3 = 0003, value 1000 = 03E8, serial 1234 = 04D2
        assertEquals("XHPOJCGJAAADADOIAENCY", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void messageEncodingBadInputAndValueLimits() {
        assertEquals("XHPOJCGJAAAKAAPPPPPPY", new LincUartMessage(65535, 10, 255).toUartMessage());

        LINC021 activity = startMain();
        View empty = openSheet(activity);
        // Opening the sheet with no peripheral connected already shows this toast, and sending
        // adds a second one.
        assertEquals("Empty device or value", ShadowToast.getTextOfLatestToast());
        send(empty);
        assertEquals(2, ShadowToast.shownToastCount());

        BluetoothGatt gatt = BleUartTest.connect("00:11:22:33:44:01", "LINC1234");
        View sheet = openSheet(activity);
        ((EditText) sheet.findViewById(R.id.serial_number)).setText("12a");
        // A serial containing a letter is refused with the same toast, and nothing is written to
        // the GATT.
        send(sheet);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Empty device or value", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        NumberPicker value = sheet.findViewById(R.id.numberPicker1);
        // The value picker starts with a maximum of 127.
        assertEquals(127, value.getMaxValue());
        // Each pair is an action and the value maximum it sets; the last pair shows that 127 comes
        // back after other actions.
        int[][] limits = { {9, 7}, {10, 255}, {3, 65535}, {8, 127} };
        for (int[] limit : limits) {
            pick(sheet, R.id.numberPickerAction, limit[0]);
            assertEquals(limit[1], value.getMaxValue());
        }
    }
}
