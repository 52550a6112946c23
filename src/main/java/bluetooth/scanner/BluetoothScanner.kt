/*
 * Scanner contract: listeners register for found devices and their signal strength, and adding one
 * may throw a BluetoothException.
 */
package bluetooth.scanner

import android.bluetooth.BluetoothDevice
import app.bluetooth.BluetoothException

interface BluetoothScanner {
    @Throws(BluetoothException::class)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun isScanning(): Boolean

    interface Listener {
        fun onDeviceFound(device: BluetoothDevice, rssi: Int)
    }
}
