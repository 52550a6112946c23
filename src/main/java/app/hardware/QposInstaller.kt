/*
 * Plugs the QPOS hardware into the reader and scanner services. One install hands the reader
 * factory to the reader service builder. The other adds a Bluetooth scanner filtered by the MPOS
 * name prefix. Both installs log through an Info-level context created once per installer.
 */
package app.hardware

import app.bluetooth.ScannerFactory
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.reader.pos.CardReaderFactory as QposReaderFactory
import app.reader.ReaderInstaller
import app.reader2.ReaderService
import app.scanner.Scanner
import app.scanner.ScannerInstaller
import app.viewmodel3.ScannerService
import bluetooth.scanner.NamePrefixFilter
import bluetooth.scanner.NamePrefixFilterFactory

internal class QposInstaller(
    private val qposHardwareReaderFactory: QposReaderFactory,
    private val bluetoothScannerServiceFactory: ScannerFactory,
    private val bluetoothDeviceFilterPrefixFactory: NamePrefixFilterFactory,
    logContextFactory: LogContextFactory
) : ReaderInstaller, ScannerInstaller {

    private val logger =
        logContextFactory.createForLevel("QposInstaller", LogLevel.Info, "--------------------------------------------------")

    /**
     * A new filter is created on every call, so each scanner gets its own filter.
     */
    private fun createMposFilter(): NamePrefixFilter =
        bluetoothDeviceFilterPrefixFactory.createPrefixFilter("MPOS")

    private fun createScannerConfig(): Scanner {
        return bluetoothScannerServiceFactory.createScanner(createMposFilter())
    }

    /**
     * Registers the hardware factory only; the scanner is added separately by the other install.
     */
    override fun install(
        builder: ReaderService.ReaderServiceBuilder
    ) {
        logger.logMessage("Install reader")
        builder.addHardwareReaderFactory(qposHardwareReaderFactory)
    }

    /**
     * Each call adds another scanner, after logging the builder as a child entry of the install
     * message.
     */
    override fun install(builder: ScannerService.Factory) {
        logger.logMessage("Install scanner").withChild {
            logBuilder(builder, this)
        }
        builder.addScanner(createScannerConfig())
    }

    private fun logBuilder(
        builder: ScannerService.Factory,
        withChild: LogContext,
    ) {
        withChild.logPrefixed("Builder", builder)
    }

}
