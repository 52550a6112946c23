/*
 * Accepts devices whose name starts with the prefix; an unnamed device never matches.
 */
package bluetooth.scanner

import android.bluetooth.BluetoothDevice

class NamePrefixFilter(private val prefix: String) : BluetoothDeviceFilter {
    override fun matches(device: BluetoothDevice): Boolean = device.name?.startsWith(prefix) == true
}
