package app.listener

import app.scan.ScanErrorInfo
import pos.reader.Device

/**
 * Hears a scan started through the SDK's scan service: the devices found so far, a failure, and
 * the end of the scan (after the last results, or after a failure).
 */
interface ScanResultListener {
    fun onResults(devices: List<Device>)
    fun onFailure(errorType: ScanErrorInfo.ScanErrorType, message: String?)
    /**
     * Called last, after the results or a failure; the scan is over.
     */
    fun onComplete()
}
