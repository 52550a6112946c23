package pos.device

import app.descriptor.DeviceSdk
import command.DeviceCommand
import gardazo.result.EmvStateHolder

/**
 * Device abstraction that accepts commands and raw messages and reports back through one listener.
 */
interface PosDevice : DeviceSdk {
    fun setListener(listener: PosDeviceListener)
    fun execute(command: DeviceCommand)

    fun sendMessage(message: String)

    /**
     * Adds EMV state updates and a PIN-setting request to the base device callbacks.
     */
    interface PosDeviceListener : DeviceSdk.DeviceCallback {
        fun onStatus(status: EmvStateHolder)
        fun onRequestSetPin()
    }
}
