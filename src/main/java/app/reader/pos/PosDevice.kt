package app.reader.pos

import app.descriptor.DeviceSdk
import com.gardazo.xpos.QPOSService
import gardazo.result.GardazoPinData

/**
 * Wraps the reader hardware SDK; events come back through the listener given to setListener.
 */
interface PosDevice : DeviceSdk {
    val status: Int

    fun setListener(posListener: PosListener)

    fun sendEmvTags(
        operation: QPOSService.EMVDataOperation,
        tags: List<String>,
    )

    fun sendEmvData(
        operation: QPOSService.EMVDataOperation,
        message: String,
    )

    fun showMessage(message: String)

    fun showPrompt(
        message: String,
        timeout: Int,
    )

    fun showNotice(message: String)

    /**
     * Adds cancel, scan result, time request and timeout events to the base callback.
     */
    interface PosListener : DeviceSdk.DeviceCallback {
        fun onCancel()

        fun onScanResult(scanData: GardazoPinData)

        fun onRequestTime()

        fun onTimeout()
    }
}
