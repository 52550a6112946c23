package app.ixvaza

import app.listener.ScanResultListener
import app.scan.ScanErrorInfo
import pos.reader.Device
import scan.service.ScanServiceProvider
import scanner.Scanner

/**
 * Runs the SDK's device scan for the plugin and hands on the devices found, a failure as a
 * [Scanner.ScanError] and the end of the scan.
 */
class DeviceScanner(
    private val onDevices: (MutableList<Device>) -> Unit,
    private val onError: (Scanner.ScanError, String?) -> Unit,
    private val onFinished: () -> Unit
) : ScanResultListener {

    fun start() {
        // Each start runs a scan bounded by SCAN_TIMEOUT_MILLIS; onComplete marks its end.
        ScanServiceProvider.getScanService().startScan(this, SCAN_TIMEOUT_MILLIS)
    }

    fun stop() {
        ScanServiceProvider.getScanService().stopScan()
    }

    override fun onResults(devices: List<Device>) {
        // Copied into a mutable list because the plugin's callback takes one.
        onDevices(devices.toMutableList())
    }

    /**
     * Bluetooth switched off is BluetoothOff, a phone without it BluetoothNotAvailable; missing
     * permissions have no value of their own.
     */
    override fun onFailure(errorType: ScanErrorInfo.ScanErrorType, message: String?) {
        onError(
            when (errorType) {
                ScanErrorInfo.ScanErrorType.UnavailableType -> Scanner.ScanError.BluetoothOff
                ScanErrorInfo.ScanErrorType.UnsupportedType -> Scanner.ScanError.BluetoothNotAvailable
                is ScanErrorInfo.ScanErrorType.PermissionMissing -> Scanner.ScanError.Unknown
            },
            message
        )
    }

    override fun onComplete() {
        onFinished()
    }

    companion object {
        /**
         * 10_000 ms: a scan runs for ten seconds at most.
         */
        private const val SCAN_TIMEOUT_MILLIS = 10_000L
    }
}
