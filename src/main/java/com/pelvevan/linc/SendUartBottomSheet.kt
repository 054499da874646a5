/*
 * Shows a bottom sheet for choosing a connected UART peripheral, an action and a numeric value,
 * and then sending them as one LincUartMessage. onCreateView reads the peripheral list from the
 * shared connection manager and builds the pickers. It prefills the serial number from the last
 * four characters of the selected device's name. Tapping the send menu item calls sendMessage.
 * sendMessage parses the serial field and passes serial, action index and value to the manager.
 */
package com.pelvevan.linc

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.Toast

import com.pelvevan.linc.core.bluetooth.BluetoothLeConnectionManager
import com.pelvevan.linc.core.uart.LincUartMessage

class SendUartBottomSheet : BottomSheetDialogFragment() {
    private val btMgr = BluetoothLeConnectionManager.getInstance()

    private lateinit var numberPicker: NumberPicker
    private lateinit var numberPickerAction: NumberPicker

    private lateinit var serialNumberField: EditText
    private lateinit var deviceSpinner: Spinner

    private lateinit var uartDevices: List<DeviceSpinnerEntry>

    /**
     * The position in this array is sent as the action code, so reordering or inserting entries
     * changes what each code means.
     */
    private val actions = arrayOf("CAN ID", "CAN Bitrate", "Serial Number", "Message Rate",
        "CH1 Gain", "CH1 Offset",
        "CH2 Gain", "CH2 Offset",
        "CH1 1st Stage Gain", "CH1 2nd Stage Gain", "CH1 Chip Offset",
        "CH2 1st Stage Gain", "CH2 2nd Stage Gain", "CH2 Chip Offset",
        "Unit Type", "LINC Protocol", "CH 3 Gain", "CH3 Offset", "CH 4 Gain", "CH4 Offset",
        "ZERO Sensors", "Target Pressure",
        "POTLENGTH", "MINCOUNTS", "MAXCOUNTS", "MINOUT", "MAXOUT")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        val view = inflater.inflate(R.layout.send_uart, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        toolbar.setNavigationOnClickListener { dismissAllowingStateLoss() }
        toolbar.inflateMenu(R.menu.send_uart)
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick)

        deviceSpinner = view.findViewById(R.id.device_picker)
        serialNumberField = view.findViewById(R.id.serial_number)

        // This is a snapshot taken when the view is built, so peripherals that connect later
        // appear only after the sheet is reopened.
        uartDevices = btMgr.uartPeripherals.map { device -> DeviceSpinnerEntry(device) }

        // The ArrayAdapter shows each entry's toString(), which is the device name, and the
        // entries themselves are what sendMessage later casts back.
        deviceSpinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, uartDevices)

        numberPicker = view.findViewById(R.id.numberPicker1)
        // Range 0..127 matches the default action at index 8 ("CH1 1st Stage Gain").
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(127);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.requestFocus()

        numberPickerAction = view.findViewById(R.id.numberPickerAction)
        numberPickerAction.displayedValues = actions
        numberPickerAction.setMinValue(0);
        numberPickerAction.setMaxValue(actions.lastIndex);
        numberPickerAction.setValue(8);
        // The maximum is reset to 65535 first and then narrowed for three actions: index 8 gives
        // 127, 9 gives 7 and 10 gives 255. For example, picking index 9 caps the value at 7.
        numberPickerAction.setOnValueChangedListener { picker, oldValue, newValue ->
            numberPicker.setMaxValue(65535)
            if (numberPickerAction.value == 8)
                numberPicker.setMaxValue(127)
            if (numberPickerAction.value == 9)
                numberPicker.setMaxValue(7)
            if (numberPickerAction.value == 10)
                numberPicker.setMaxValue(255)
        }

        if (uartDevices.isEmpty()) {
            Toast.makeText(requireContext(), "Empty device or value", Toast.LENGTH_SHORT).show()
        } else {
            // For example, a device named "LINC-01234" prefills "1234".
            serialNumberField.setText(deviceSpinner.selectedItem.toString().takeLast(4))
        }

        return view
    }

    /**
     * Returns true only for the send item, which marks the click as handled.
     */
    private fun onMenuItemClick(menuItem: MenuItem) =
        when (menuItem.itemId) {
            R.id.send -> {
                sendMessage()
                true
            }
            else -> false
        }

    private fun sendMessage() {
        if (uartDevices.isEmpty()) {
            Toast.makeText(requireContext(), "Empty device or value", Toast.LENGTH_SHORT).show()
        } else {
            // The cast holds because the spinner adapter contains only DeviceSpinnerEntry objects.
            val device = (deviceSpinner.selectedItem as DeviceSpinnerEntry).uartDevice

            val serialNumber = serialNumberField.text.toString()
                .toIntOrNull() // Convert it into int
            // toIntOrNull gives null for an empty field, non-digits or a number too large for Int,
            // so nothing is sent in those cases.
            if (serialNumber == null) {
                Toast.makeText(requireContext(), "Empty device or value", Toast.LENGTH_SHORT).show()
                return
            }
            val action = numberPickerAction.value
            val value = numberPicker.value
            // For example, serial "1234", action 9 and value 5 give LincUartMessage(1234, 9, 5).
            val message = LincUartMessage(serialNumber, action, value)
            btMgr.sendUartMessage(
                device,
                message.toUartMessage()
            )
        }
    }

}
