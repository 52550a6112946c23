/*
 * Starts and stops device scans on a coroutine scope built from the injected dispatcher. startScan
 * logs the request and its timeout, then launches a coroutine. That coroutine detaches the
 * previous observer, asks the scanner service to scan, and attaches a new ScanResultObserver to
 * the service's device LiveData. The observer relays results to the listener. stopScan stops the
 * scanner service directly and does not detach the observer.
 */
package scan.service

import androidx.lifecycle.Observer
import app.device2.Device
import app.dispatcher.DispatcherProvider
import app.listener.ScanResultListener
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.scanner.ScannerService
import app.state2.ScanState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SDKDeviceScanService constructor(
    internal val scannersService: ScannerService,
    dispatcherProvider: DispatcherProvider,
    logContextFactory: LogContextFactory
) {
    /**
     * The observer of the current scan; a new scan removes the previous one, which may not have
     * seen its scan end.
     */
    private var results: Observer<ScanState<Device>>? = null

    private val scope = CoroutineScope(dispatcherProvider.dispatcher())

    private val logger = logContextFactory.createForLevel(
        "SDKDeviceScanService",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    /** Scans for available devices and reports them to [scanResultListener]. */
    fun startScan(
        scanResultListener: ScanResultListener,
        timeout: Long
    ) {
        // The timeout is logged as a child entry beneath the scan message.
        logger.logMessage("scan").withChild { scanTimeout(timeout, this) }

        startScanInternal(
            timeout,
            scanResultListener
        )
    }

    /** Interrupts any current scan. */
    fun stopScan() {
        logger.logMessage("Stop scanning")
        scannersService.stop()
    }

    private fun scanTimeout(timeout: Long, withChild: LogContext) {
        withChild.logPrefixed("scan Timeout", timeout)
    }

    private fun startScanInternal(
        timeout: Long,
        listener: ScanResultListener
    ) {
        scope.launch {
            // startScan returns before this block runs, so the observer swap and the scan call
            // happen later, on the dispatcher.
            results?.let(scannersService.devices::removeObserver)
            // start the scan
            scannersService.scan(timeout)

            val liveData = scannersService.devices
            results = ScanResultObserver(
                listener,
                liveData,
                this@SDKDeviceScanService
            ).also {
                // observeForever keeps the observer without any lifecycle owner until it is
                // removed, either by the next startScan or by the observer itself when the scan
                // ends or fails. Any value the LiveData already holds is delivered to it straight
                // away.
                liveData.observeForever(it)
            }
        }
    }
}
