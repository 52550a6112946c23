package app.viewmodel3

import androidx.lifecycle.LiveData
import app.device2.Device
import app.device2.ScanData
import operation.Operation
import app.state2.DeviceError
import app.state2.ScanState

/**
 * Scans for devices and opens communication sessions with them.
 *
 */
interface ScannerService {

    /**
     * Takes a [Scanner] and returns a [Factory].
     */
    fun interface Factory {

        /**
         * The result is again a Factory, so create can be applied to it in turn.
         */
        fun create(scanner: Scanner): Factory
    }

    /**
     * Current scanning state.
     */
    val state: LiveData<ScanState<Device>>

    /**
     * Opens a communication session with [device].
     *
     * @return: state of the new session.
     */
    fun openSession(device: Device): LiveData<Operation<DeviceError, ScanData>>

    /**
     * Sets the scan timeout in milliseconds.
     */
    fun setTimeout(ms: Long)

    /**
     * Cancels the scan operation.
     */
    fun cancel()
}
