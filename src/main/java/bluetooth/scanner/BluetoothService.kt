/*
 * Supplies the adapter, which may be null, and the settings used for LE scans.
 */
package bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings

interface BluetoothService {
    fun getScanSettings(): ScanSettings
    fun getAdapter(): BluetoothAdapter?
}
