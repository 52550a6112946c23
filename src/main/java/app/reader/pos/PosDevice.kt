package app.reader.pos

import app.descriptor.DeviceSdk
import com.gardazo.xpos.QPOSService
import gardazo.result.GardazoPinData

/**
 * Wraps the reader hardware SDK; events come back through the listener given to init.
 */
interface PosDevice : DeviceSdk {
    fun getUpdateProgress(): Int

    fun init(listener: Listener)

    fun updateEmvApp(
        operationType: QPOSService.EMVDataOperation,
        appTag: List<String>,
    )

    fun updateEmvAppByTlv(
        operationType: QPOSService.EMVDataOperation,
        appTlv: String,
    )

    fun sendTime(terminalTime: String)

    fun getPin(
        cardNo: String,
        timeout: Int,
    )

    fun setFormatId(formatId: String)

    /**
     * Adds PIN entry, PIN result, time request, card removal and EMV update events to the base
     * callback.
     */
    interface Listener : DeviceSdk.DeviceCallback {
        fun onPinInput()

        fun onPinResult(data: GardazoPinData)

        fun onRequestTime()

        fun onCardRemoved()

        fun onEmvUpdateResult(success: Boolean)
    }
}
