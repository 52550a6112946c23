/*
 * Decides whether one discovered Bluetooth device passes a yes-or-no test.
 */
package bluetooth.scanner

import android.bluetooth.BluetoothDevice

interface BluetoothDeviceFilter {
    fun matches(device: BluetoothDevice): Boolean
}
