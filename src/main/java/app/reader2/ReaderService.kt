/*
 * Turns a device into a LiveData stream of Reader operations: it asks the scanner service for the
 * device's scan data and, on success, has the ReaderFactory build a Reader. Unsupported devices
 * are logged and become a DeviceNotSupported error rather than an exception. Instances come only
 * from ReaderServiceBuilder, which forwards hardware factories to a ReaderFactoryBuilder and
 * builds both with the same log context factory.
 */
package app.reader2

import androidx.lifecycle.LiveData
import app.device2.Device
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.payments.transaction.Reader
import app.payments.transaction.SwipePinDecider
import hardware.HardwareReaderFactory
import app.scanner.ScannerService
import app.state2.DeviceError
import operation.Operation
import operation.transformSuccess

class ReaderService private constructor(
        private val scannerService: ScannerService,
        private val readerFactory: ReaderFactory,
        private val logContextFactory: LogContextFactory
) {
    /**
     * One Info-level logger named ReaderService, shared by every getReader call.
     */
    private val logger = logContextFactory.createForLevel("ReaderService", LogLevel.Info, "--------------------------------------------------")

    fun getReader(device: Device): LiveData<Operation<DeviceError, Reader>> {
        logger.logMessage("getReader")
                .withChild { logDevice(device, this) }

        return scannerService.getScanData(device)
                .transformSuccess { selectedScanData ->
                    try {
                        // Only UnsupportedDeviceException is caught; other exceptions from
                        // createReader propagate out of the transform.
                        Operation.Success(readerFactory.createReader(selectedScanData))
                    } catch (exception: UnsupportedDeviceException) {
                        logger.logMessage("OperationError")
                                .withChild { logUnsupported(exception, this) }
                        Operation.Error(DeviceError.DeviceNotSupported)
                    }
                }
    }

    private fun logDevice(device: Device, logContext: LogContext) {
        logContext.logPrefixed("Device", device)
    }

    private fun logUnsupported(exception: UnsupportedDeviceException, logContext: LogContext) {
        logContext.logPrefixed("Error", exception)
    }

    class ReaderServiceBuilder {
        private val readerBuilder = ReaderFactory.ReaderFactoryBuilder()

        fun addHardwareReaderFactory(hardwareReaderFactory: HardwareReaderFactory): ReaderServiceBuilder {
            readerBuilder.addHardwareReaderFactory(hardwareReaderFactory)
            return this
        }

        /**
         * Each build call makes a new ReaderFactory from the same builder, so services built from
         * one builder share its list of hardware factories.
         */
        fun build(
                scannersService: ScannerService,
                swipePinDecider: SwipePinDecider,
                logContextFactory: LogContextFactory
        ) =
                ReaderService(scannersService, readerBuilder.build(swipePinDecider, logContextFactory), logContextFactory)
    }
}
