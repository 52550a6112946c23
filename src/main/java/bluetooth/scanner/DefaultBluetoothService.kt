package bluetooth.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings

/**
 * The phone's own Bluetooth: its default adapter (null when it has none) and low-latency scans, so
 * readers in reach are found within a short scan.
 */
class DefaultBluetoothService : BluetoothService {
    override fun getScanSettings(): ScanSettings =
        ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    /**
     * BluetoothAdapter.getDefaultAdapter is deprecated in newer Android releases; the annotation
     * only silences that warning, and the call is unchanged.
     */
    @Suppress("DEPRECATION")
    override fun getAdapter(): BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
}
