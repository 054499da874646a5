package com.pelvevan.linc.core.bluetoothui

import android.bluetooth.BluetoothDevice

import com.adafruit.bluefruit.le.connect.ble.central.BlePeripheral

/**
 * A device the picker found. Each row shows its toString(): the device's name and address.
 */
sealed class BluetoothDeviceDiscoveryResult

/** A paired or discovered classic Bluetooth device. */
data class BluetoothClassicDevice(val device: BluetoothDevice) : BluetoothDeviceDiscoveryResult() {
    override fun toString() = "${device.name}\n${device.address}"
}

/** A BLE device seen by a scan. */
data class BluetoothLowEnergyDevice(val scanResult: BlePeripheral) : BluetoothDeviceDiscoveryResult() {
    override fun toString() = "${scanResult.name}\n${scanResult.identifier}"
}
