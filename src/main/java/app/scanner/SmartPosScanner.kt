/*
 * Presents a bound device service as a scanner that finds one fixed smart POS device. scan()
 * reports that device at once if the service connection is up; otherwise it marks a scan as
 * running and waits on a connection listener. stop() drops the listener, disconnects and posts a
 * stop event. Every result goes through one MediatorLiveData that starts idle and is fed by posts
 * from scan, the listener and the stop event.
 */
package app.scanner

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.card.reader.ServiceConnection2
import app.device2.ConnectionInterface
import app.device2.ConnectionStrength
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.device2.ScanData
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.state2.ScanState
import device.service.DeviceServiceClient

internal class SmartPosScanner(
    private val connection: ServiceConnection2,
    logContextFactory: LogContextFactory) : Scanner {

    private val logger = logContextFactory
        .createForLevel(
            "SmartPosScannerService",
            LogLevel.Info,
            "--------------------------------------------------")
    private val stopEvent = MutableLiveData<Unit>()
    private val scanState = MediatorLiveData<ScanState<ScanData>>()
    /**
     * One-shot listener: each callback posts a final result and then unregisters itself.
     */
    private val connectionListener = object: ServiceConnection2.Listener {

        override fun onDisconnected() {
            logger.logMessage("Device disconnected")
            // A disconnect ends the scan with no devices found.
            scanState.postValue(ScanState.SuccessState(emptyList(), false))
            connection.removeListener(this)
        }

        override fun onConnected(service: DeviceServiceClient) {
            logger.logMessage("Device connected")
            scanState.postValue(
                ScanState.SuccessState(
                    listOf(createDevice()), false))
            connection.removeListener(this)
        }
    }

    init {
        scanState.value = ScanState.IdleState()
        // Stop events reach the state only while the mediator has an active observer, and the
        // reset runs on the main thread.
        scanState.addSource(stopEvent) {
            resetScanState(scanState, it)
        }
    }

    // Marks a running scan as finished while keeping the devices found so far.
    private fun resetScanState(scanState: MediatorLiveData<ScanState<ScanData>>, @Suppress("UNUSED_PARAMETER") signal: Unit) {
        when(val existingValue = scanState.value) {
            is ScanState.SuccessState -> {
                // Idle states and finished results are left untouched.
                if(existingValue.scanning) {
                    scanState.value = ScanState.SuccessState(existingValue.list, false)
                }
            }
            else -> {}
        }
    }
    /**
     * Logs the requested timeout under the scan-start message.
     */
    private fun withTimeout(timeout: Long, context: LogContext) {
        context.logPrefixed("timeout", timeout)
    }

    private fun createDevice(): ScanData {
        val device = NormalDevice(
            DeviceId("SMART-POS"),
            "SMART-POS",
            DeviceType.SmartPos,
            ConnectionStrength(1))
        return ScanData(device, ConnectionInterface.UnspecifiedConnection)
    }

    override fun getResults(): LiveData<ScanState<ScanData>> {
        return scanState
    }

    override fun stop() {
        logger.logMessage("Device Scan stop requested")
        connection.removeListener(connectionListener)
        connection.disconnect()
        stopEvent.postValue(Unit)
    }

    override fun scan(timeout: Long) {
        logger.logMessage("Bluetooth scan started").withChild {
            withTimeout(timeout, this)
        }
        // A live connection means the device is available, so the result is final at once.
        if(connection.isConnected) {
            scanState.postValue(
                ScanState.SuccessState(
                    listOf(createDevice()), false))
        } else {
            // The empty list with scanning set to true stays until the listener reports a connect
            // or a disconnect.
            scanState.postValue(ScanState.SuccessState(emptyList(), true))
            connection.addListener(connectionListener)
            connection.connect()
        }
    }

}
