/*
 * Runs a Bluetooth Low Energy scan for the base scanner. Starting hands one callback to the
 * adapter's LE scanner, and each scan result goes through notifyDeviceFound to the listeners.
 */
package bluetooth.scanner

import android.annotation.TargetApi
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build
import app.bluetooth.BluetoothException
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BleScanner(
    bluetoothService: BluetoothService,
    logContextFactory: LogContextFactory
) : BaseBluetoothScanner(bluetoothService, logContextFactory) {

    val name: String = "L.E. Bluetooth Scanner"

    override val logger: BufferedLogContext =
        logContextFactory.createForLevel(name, LogLevel.Info)

    /**
     * The same instance goes to startScan and stopScan, because the LE scanner identifies the scan
     * to stop by its callback.
     */
    private var callback: LeScanCallback = LeScanCallback()

    override fun startScanning() {
        logger.logValue("Starting scan")

        // Throwing here leaves the base scanning flag unset, so a later addListener can try again.
        if (adapter?.bluetoothLeScanner == null) {
            throw BluetoothException.LowEnergyAdapterNotFoundException()
        }

        val settings = bluetoothService.getScanSettings()
        // The empty filter list applies no filtering, so every advertising device is reported;
        // notifyDeviceFound then drops devices without a name or address.
        adapter.bluetoothLeScanner.startScan(mutableListOf(), settings, callback)
    }

    override fun stopScanning() {
        logger.logValue("Stopping scan")

        if (adapter?.bluetoothLeScanner != null) {
            adapter.bluetoothLeScanner.stopScan(callback)
        }
    }

    inner class LeScanCallback : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            val rssi = result.rssi
            notifyDeviceFound(device, rssi)
        }
    }
}
