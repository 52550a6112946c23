/*
 * Adapts a Scanner into a ScannerService by mapping its ScanData results to Device lists and
 * keeping a scanning flag in step with them. deviceResults relays each state from the scanner's
 * results. scan stops a running scan, resets the relayed state to idle and then starts the
 * scanner. getScanData builds a one-shot LiveData that looks up a single device in the next
 * result. Factory gathers scanners into one MultiScanner, which the built DeviceScanner drives.
 */
package app.scan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.device2.Device
import app.device2.ScanData
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.scanner.Scanner
import app.viewmodel3.ScannerService
import app.state2.DeviceError
import app.state2.ScanState
import operation.Operation

class DeviceScanner(private val scannerService: Scanner, logContextFactory: LogContextFactory): ScannerService {
    private val log = logContextFactory.createForLevel("ScannersService", LogLevel.Info, "--------------------------------------------------")

    /**
     * MediatorLiveData observes its sources only while it has an active observer, so the mapping
     * and the scanning flag update only while devices is observed.
     */
    private val deviceResults = MediatorLiveData<ScanState<Device>>().apply {
        addSource(scannerService.getResults()) {
            this.value = when (it) {
                is ScanState.SuccessState -> {
                    // Only a success passes on the scanner's own flag; failure and idle both force
                    // scanning to false below.
                    this@DeviceScanner.scanning = it.scanning
                    ScanState.SuccessState(it.list.map(ScanData::device), it.scanning)
                }
                is ScanState.ScanFailure -> {
                    this@DeviceScanner.scanning = false
                    ScanState.ScanFailure(it.type, it.message)
                }
                is ScanState.IdleState -> {
                    this@DeviceScanner.scanning = false
                    ScanState.IdleState()
                }
            }
        }

        // Seeded with idle so a new observer gets a state before any scan result arrives.
        value = ScanState.IdleState()
    }

    var scanning = false

    override val devices: LiveData<ScanState<Device>>
        get() = deviceResults

    override fun stop() {
        log.logMessage("Stop Scanning")
        scannerService.stop()
    }

    override fun getScanData(device: Device): LiveData<Operation<DeviceError, ScanData>> {
        return MediatorLiveData<Operation<DeviceError, ScanData>>().also { liveData ->
            liveData.addSource(scannerService.getResults()) {
                // The source is removed on the first emission, so getScanData reports only the next
                // scan state and never updates again.
                liveData.removeSource(scannerService.getResults())

                liveData.value = when (it) {
                    is ScanState.SuccessState -> {
                        // Matches on id, but the result pairs the caller's Device with the
                        // connectionInterface of the matching entry; no match, or any non-success
                        // state, gives DeviceNotAvailable.
                        it.list.firstOrNull { scanData -> scanData.id == device.id }?.let { found ->
                            Operation.Success(ScanData(device, found.connectionInterface))
                        } ?: Operation.Error(DeviceError.DeviceNotAvailable)
                    }
                    else -> Operation.Error(DeviceError.DeviceNotAvailable)
                }
            }
        }
    }

    override fun scan(duration: Long) {
        // scanning reflects the last relayed result, so this check relies on deviceResults being
        // observed.
        if (scanning) stop()
        log.logMessage("Scan").withChild {
            logPrefixed("Scan Time", duration)
        }
        // Reset to idle so observers drop the previous device list before the new scan reports.
        deviceResults.value = ScanState.IdleState()
        scannerService.scan(duration)
    }

    class Factory: ScannerService.Factory {
        /**
         * One MultiScanner per factory; every addScanner call adds to it and build wraps the same
         * instance.
         */
        private val multiScanner = MultiScanner()

        /**
         * Returns this same factory so addScanner calls can be chained.
         */
        override fun addScanner(scannerService: Scanner): ScannerService.Factory = apply {
            multiScanner.addScanner(scannerService)
        }

        /**
         * Scanners added after build still reach this service, because MultiScanner rewires its
         * combined stream behind the same results object.
         */
        fun build(logContextFactory: LogContextFactory): ScannerService {
            return DeviceScanner(multiScanner, logContextFactory)
        }
    }
}
