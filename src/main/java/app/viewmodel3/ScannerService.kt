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
         * The result is again a Factory, so addScanner can be applied to it in turn.
         */
        fun addScanner(scanner: Scanner): Factory
    }

    /**
     * Current scanning state.
     */
    val devices: LiveData<ScanState<Device>>

    /**
     * Opens a communication session with [device].
     *
     * @return: state of the new session.
     */
    fun getScanData(device: Device): LiveData<Operation<DeviceError, ScanData>>

    /**
     * Starts a scan that ends after [duration] milliseconds.
     */
    fun scan(duration: Long)

    /**
     * Cancels the scan operation.
     */
    fun stop()
}
