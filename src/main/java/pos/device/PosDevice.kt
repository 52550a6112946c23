package pos.device

import app.descriptor.DeviceSdk
import app.pin.PinData
import gardazo.result.EmvStateHolder
import gardazo.result.EmvUpdateStatus

/**
 * Device abstraction that accepts commands and raw messages and reports back through one listener.
 */
interface PosDevice : DeviceSdk {
    fun setListener(listener: PosDeviceListener)
    fun execute(pin: PinData)

    fun sendMessage(message: String)

    /**
     * Waits a short while for the device to report it is ready.
     */
    fun awaitReady()

    /**
     * Adds EMV state updates, EMV configuration results and a PIN-setting request to the base
     * device callbacks.
     */
    interface PosDeviceListener : DeviceSdk.DeviceCallback {
        fun onStatus(status: EmvStateHolder)
        fun onRequestSetPin()
        fun onEmvUpdateResult(status: EmvUpdateStatus)
    }
}
