/*
 * Fills a DeviceListAdapter from three sources: the bonded devices at start, classic devices
 * reported to a discovery broadcast receiver, and BLE scan results. onCreate marks both searches
 * as scanning, lists the paired devices, registers the receiver and starts discovery and the BLE
 * scan; onDestroy stops both and unregisters. Picking a row hands a classic device's address to
 * BluetoothConnectionManager or a BLE peripheral to BluetoothLeConnectionManager, then closes the
 * screen.
 */
package com.pelvevan.linc.core.bluetoothui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.adafruit.bluefruit.le.connect.ble.central.BlePeripheral
import com.pelvevan.linc.core.R
import com.pelvevan.linc.core.bluetooth.BluetoothConnectionManager
import com.pelvevan.linc.core.bluetooth.BluetoothLeConnectionManager

/**
 * Lists paired devices, classic devices found by discovery and BLE devices found by a scan;
 * picking one connects to it and closes the list.
 */
class DeviceListActivity : Activity(), DeviceListAdapter.Listener {

    /**
     * Declared non-null, so creating the activity throws when the platform returns no adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Set in onCreate before the receiver is registered and the scans start, so no callback sees
     * it uninitialised.
     */
    private lateinit var adapter: DeviceListAdapter

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // paired devices are listed already
                    if (device != null && device.bondState != BluetoothDevice.BOND_BONDED) {
                        adapter.addAvailableBtClassicDevice(BluetoothClassicDevice(device))
                    }
                }
                // Ends only the classic section; the BLE scan keeps running.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> adapter.setBtClassicScanComplete()
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Repeated results for one device reach the adapter each time; DeviceListTest checks
            // that it keeps a single row.
            adapter.addAvailableBleDevice(BluetoothLowEnergyDevice(BlePeripheral(result)))
        }

        override fun onScanFailed(errorCode: Int) {
            // A failed scan closes the BLE section as a finished one would.
            adapter.setBleScanComplete()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_list)

        adapter = DeviceListAdapter(resources, this)
        val deviceList = findViewById<RecyclerView>(R.id.device_list)
        deviceList.layoutManager = LinearLayoutManager(this)
        deviceList.adapter = adapter

        adapter.setScanningForBtClassic()
        adapter.setScanningForBle()
        // bondedDevices can be null, for example with Bluetooth off, so it is treated as an empty
        // set.
        val pairedDevices = bluetoothAdapter.bondedDevices.orEmpty()
        if (pairedDevices.isEmpty()) {
            adapter.setNoPairedDevices()
        } else {
            adapter.setPairedDevices(pairedDevices.map { BluetoothClassicDevice(it) })
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Registered before discovery starts so no found device is missed.
        registerReceiver(discoveryReceiver, filter)
        bluetoothAdapter.startDiscovery()
        // With no LE scanner available the BLE section is never completed and keeps its scanning
        // state.
        bluetoothAdapter.bluetoothLeScanner?.startScan(scanCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        bluetoothAdapter.cancelDiscovery()
        bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        unregisterReceiver(discoveryReceiver)
    }

    override fun onDeviceSelected(device: BluetoothDeviceDiscoveryResult) {
        when (device) {
            is BluetoothClassicDevice ->
                BluetoothConnectionManager.getInstance().connectToBtAddress(device.device.address)
            is BluetoothLowEnergyDevice ->
                BluetoothLeConnectionManager.getInstance().connectToDevice(device.scanResult)
        }
        // Finishes whichever type was picked; the connection was handed to a getInstance singleton
        // rather than to this activity.
        finish()
    }
}
