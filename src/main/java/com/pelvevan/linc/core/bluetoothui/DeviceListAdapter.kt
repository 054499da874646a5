/*
 * Builds a sectioned RecyclerView list of Bluetooth devices with three sections: paired devices,
 * Bluetooth Classic scan results and BLE scan results. Each section's state lives in its own
 * DeviceTypeState field. Every public setter replaces one state and then calls updateList, which
 * flattens the three states into header, message and device rows. updateList then diffs those rows
 * against the previous rows with DiffUtil, stores them and dispatches the changes. The adapter
 * overrides read only the flattened rows, and tapping a device row hands its discovery result to
 * the Listener.
 */
package com.pelvevan.linc.core.bluetoothui

import android.content.res.Resources
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelvevan.linc.core.R

class DeviceListAdapter(val resources: Resources, val listener: Listener)
    : RecyclerView.Adapter<DeviceListAdapter.DeviceListViewHolder>() {

    /**
     * Initial keeps a section hidden: updateList adds neither a header nor any rows for a section
     * in this state.
     */
    private var pairedDevices: DeviceTypeState = DeviceTypeState.Initial
    private var availableBtClassic: DeviceTypeState = DeviceTypeState.Initial
    private var availableBle: DeviceTypeState = DeviceTypeState.Initial
    /**
     * The flattened rows currently shown. They are replaced only in updateList, after the diff
     * against them has been computed.
     */
    private var rows: List<RowViewModel> = listOf()

    fun setPairedDevices(devices: List<BluetoothDeviceDiscoveryResult>) {
        pairedDevices = DeviceTypeState.Results(devices)
        updateList()
    }

    fun setNoPairedDevices() {
        pairedDevices = DeviceTypeState.NoneFound(resources.getString(R.string.none_paired))
        updateList()
    }

    fun setScanningForBtClassic() {
        // Replacing the state throws away any devices already collected for this section, so each
        // new scan starts from the scanning message.
        availableBtClassic = DeviceTypeState.Scanning( resources.getString(R.string.scanning))
        updateList()
    }

    fun addAvailableBtClassicDevice(device: BluetoothClassicDevice) {
        // Copies the current results, or starts an empty list when the state is Initial, Scanning
        // or NoneFound, so the first device replaces the scanning message. Unlike the BLE path,
        // nothing checks whether this device is already listed.
        val devices = (availableBtClassic as? DeviceTypeState.Results)?.list?.toMutableList() ?: mutableListOf()
        devices.add(device)
        availableBtClassic = DeviceTypeState.Results(devices)
        updateList()
    }

    fun setBtClassicScanComplete() {
        // Only a Scanning section turns into NoneFound. A section that already holds Results keeps
        // its devices, and an Initial section stays hidden.
        if (availableBtClassic is DeviceTypeState.Scanning) {
            availableBtClassic = DeviceTypeState.NoneFound(resources.getString(R.string.none_found))
        }
        updateList()
    }

    fun setScanningForBle() {
        availableBle = DeviceTypeState.Scanning(resources.getString(R.string.scanning))
        updateList()
    }

    fun addAvailableBleDevice(device: BluetoothLowEnergyDevice) {
        val devices = (availableBle as? DeviceTypeState.Results)?.list?.toMutableList() ?: mutableListOf()
        // The cast holds because this method is the only place that puts devices into
        // availableBle. Devices are matched by scanResult.identifier: with [A, B], a new sighting
        // of B gives index 1 and replaces B in place, while an unseen C gives -1 and is appended
        // at index 2.
        val index = devices.indexOfFirst { (it as BluetoothLowEnergyDevice).scanResult.identifier == device.scanResult.identifier }
        if (index == -1) {
            devices.add(device)
        } else {
            // Removing and inserting at the same index keeps the device's position, so a repeat
            // sighting updates its row instead of moving it.
            devices.removeAt(index)
            devices.add(index, device)
        }
        availableBle = DeviceTypeState.Results(devices)
        updateList()
    }

    /**
     * As with Bluetooth Classic, only a Scanning section becomes NoneFound.
     */
    fun setBleScanComplete() {
        if (availableBle is DeviceTypeState.Scanning) {
            availableBle = DeviceTypeState.NoneFound(resources.getString(R.string.none_found))
        }
        updateList()
    }

    /**
     * Rebuilds all rows in a fixed order: paired, then Classic, then BLE. Each visible section is
     * a header followed either by one row per device or by a single message row.
     */
    private fun updateList() {
        val newRows = mutableListOf<RowViewModel>()

        // Paired devices have no Scanning branch, so only Results or NoneFound make this section
        // appear.
        when (val devicesState = pairedDevices) {
            is DeviceTypeState.Results -> {
                newRows.add(RowViewModel.HeaderViewModel(resources.getString(R.string.title_paired_devices)))
                devicesState.list.forEach { newRows.add(RowViewModel.AvailableDeviceViewModel(it)) }
            }
            is DeviceTypeState.NoneFound -> {
                newRows.add(RowViewModel.HeaderViewModel(resources.getString(R.string.title_paired_devices)))
                newRows.add(RowViewModel.NoEntriesViewModel(devicesState.message))
            }
            else -> {}
        }

        when (val devicesState = availableBtClassic) {
            is DeviceTypeState.Results -> {
                newRows.add(RowViewModel.HeaderViewModel(resources.getString(R.string.title_other_devices)))
                devicesState.list.forEach { newRows.add(RowViewModel.AvailableDeviceViewModel(it)) }
            }
            is DeviceTypeState.Scanning -> {
                newRows.add(RowViewModel.HeaderViewModel(resources.getString(R.string.title_other_devices)))
                newRows.add(RowViewModel.NoEntriesViewModel(devicesState.message))
            }
            is DeviceTypeState.NoneFound -> {
                newRows.add(RowViewModel.HeaderViewModel(resources.getString(R.string.title_other_devices)))
                newRows.add(RowViewModel.NoEntriesViewModel(devicesState.message))
            }
            else -> {}
        }

        when (val devicesState = availableBle) {
            is DeviceTypeState.Results -> {
                newRows.add(RowViewModel.HeaderViewModel(resources.getString(R.string.title_ble_devices)))
                devicesState.list.forEach { newRows.add(RowViewModel.AvailableDeviceViewModel(it)) }
            }
            is DeviceTypeState.Scanning -> {
                newRows.add(RowViewModel.HeaderViewModel(resources.getString(R.string.title_ble_devices)))
                newRows.add(RowViewModel.NoEntriesViewModel(devicesState.message))
            }
            is DeviceTypeState.NoneFound -> {
                newRows.add(RowViewModel.HeaderViewModel(resources.getString(R.string.title_ble_devices)))
                newRows.add(RowViewModel.NoEntriesViewModel(devicesState.message))
            }
            else -> {}
        }

        // The diff runs synchronously on the calling thread, and its cost grows with the old and
        // new row counts.
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return rows.size
            }

            override fun getNewListSize(): Int {
                return newRows.size
            }

            // Rows of different subtypes are never the same item. Headers match by title, messages
            // by text, BLE devices by identifier and other devices by equals. For example, when
            // the first Classic device arrives, the scanning message row is removed and a device
            // row is inserted under the same header.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

                val oldItem = rows[oldItemPosition]
                val newItem = newRows[newItemPosition]

                return when {
                    (oldItem is RowViewModel.HeaderViewModel && newItem is RowViewModel.HeaderViewModel) -> {
                        oldItem.title == newItem.title
                    }
                    (oldItem is RowViewModel.NoEntriesViewModel && newItem is RowViewModel.NoEntriesViewModel) -> {
                        oldItem.message == newItem.message
                    }
                    (oldItem is RowViewModel.AvailableDeviceViewModel && newItem is RowViewModel.AvailableDeviceViewModel) -> {
                        // The smart casts work because deviceDiscoveryResult is a val of a data
                        // class.
                        if (oldItem.deviceDiscoveryResult is BluetoothLowEnergyDevice
                            && newItem.deviceDiscoveryResult is BluetoothLowEnergyDevice
                        ) {
                            oldItem.deviceDiscoveryResult.scanResult.identifier == newItem.deviceDiscoveryResult.scanResult.identifier
                        } else {
                            oldItem.deviceDiscoveryResult == newItem.deviceDiscoveryResult
                        }
                    }
                    else -> false
                }
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Rows are data classes, so a repeat sighting with a new scan result is rebound.
                return rows[oldItemPosition] == newRows[newItemPosition]
            }

        })

        // rows must hold the new list before dispatching, because the notifications that follow
        // make the RecyclerView call getItemCount and onBindViewHolder, which read rows.
        rows = newRows

        diffResult.dispatchUpdatesTo(this)
    }

    // region Adapter

    override fun getItemCount() = rows.size

    /**
     * The values returned here must match the cases in onCreateViewHolder, or that method throws.
     */
    override fun getItemViewType(position: Int): Int {
        return when(rows[position]) {
            is RowViewModel.HeaderViewModel -> viewTypeHeader
            is RowViewModel.NoEntriesViewModel -> viewTypeNoEntries
            is RowViewModel.AvailableDeviceViewModel -> viewTypeAvailableDevice
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            viewTypeHeader -> DeviceListViewHolder.HeaderViewHolder(layoutInflater.inflate(R.layout.device_list_item_header, parent, false))
            viewTypeNoEntries -> DeviceListViewHolder.NoEntriesViewHolder(layoutInflater.inflate(R.layout.device_list_item_none, parent, false))
            viewTypeAvailableDevice -> DeviceListViewHolder.DeviceViewHolder(layoutInflater.inflate(R.layout.device_list_item_device, parent, false))
            else -> throw IllegalArgumentException("unexpected view type")
        }
    }

    /**
     * The casts rely on getItemViewType having chosen this holder type for the same row at this
     * position.
     */
    override fun onBindViewHolder(viewHolder: DeviceListViewHolder, position: Int) {
        if (viewHolder is DeviceListViewHolder.HeaderViewHolder) {
            val row = rows[position] as RowViewModel.HeaderViewModel
            viewHolder.title.text = row.title
        } else if (viewHolder is DeviceListViewHolder.NoEntriesViewHolder) {
            val row = rows[position] as RowViewModel.NoEntriesViewModel
            viewHolder.message.text = row.message
        } else if (viewHolder is DeviceListViewHolder.DeviceViewHolder) {
            val row = rows[position] as RowViewModel.AvailableDeviceViewModel
            // The label is whatever the discovery result's toString returns.
            viewHolder.device.text = row.deviceDiscoveryResult.toString()
            // The click listener is reset on every bind and captures this row, so a recycled
            // holder reports the device it currently shows.
            viewHolder.itemView.setOnClickListener {
                listener.onDeviceSelected(row.deviceDiscoveryResult)
            }
        }
    }
    // endregion

    /**
     * These are the view model layer.
     */
    sealed class RowViewModel {
        data class HeaderViewModel(val title: String) : RowViewModel()

        data class NoEntriesViewModel(val message: String) : RowViewModel()

        /**
         * Equality of this row, which areContentsTheSame uses, rests on the discovery result's own
         * equals.
         */
        data class AvailableDeviceViewModel(val deviceDiscoveryResult: BluetoothDeviceDiscoveryResult): RowViewModel()
    }

    sealed class DeviceListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        class HeaderViewHolder(itemView: View): DeviceListViewHolder(itemView) {
            /**
             * Each item layout's root view must be a TextView; otherwise this cast throws when the
             * holder is created.
             */
            val title = itemView as TextView
        }
        class NoEntriesViewHolder(itemView: View): DeviceListViewHolder(itemView) {
            val message = itemView as TextView
        }
        class DeviceViewHolder(itemView: View): DeviceListViewHolder(itemView) {
            val device = itemView as TextView
        }
    }

    /**
     * One state per section. Scanning and NoneFound carry the message text shown in the section's
     * single message row.
     */
    sealed class DeviceTypeState {
        data class Scanning(val message: String): DeviceTypeState()
        data class Results(val list: List<BluetoothDeviceDiscoveryResult>): DeviceTypeState()
        data class NoneFound(val message: String): DeviceTypeState()
        object Initial: DeviceTypeState()
    }

    companion object {
        /**
         * View type ids shared by getItemViewType and onCreateViewHolder.
         */
        const val viewTypeHeader = 0
        const val viewTypeNoEntries = 1
        const val viewTypeAvailableDevice = 2
    }

    /**
     * Called from a device row's click handler with the result bound to that row.
     */
    interface Listener {
        fun onDeviceSelected(device: BluetoothDeviceDiscoveryResult)
    }
}
