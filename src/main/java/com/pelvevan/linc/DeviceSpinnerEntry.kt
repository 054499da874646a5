/*
 * Wraps a UART peripheral so that list views display its name.
 */
package com.pelvevan.linc

import com.adafruit.bluefruit.le.connect.ble.central.BlePeripheralUart

internal data class DeviceSpinnerEntry(val uartDevice: BlePeripheralUart) {

    override fun toString() = uartDevice.name
}
