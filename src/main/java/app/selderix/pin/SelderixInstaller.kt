/*
 * Installs Selderix hardware into the printer, reader and scanner builders by implementing all
 * three installer interfaces. Every install call logs a message first, and the printer and scanner
 * installs also log the builder in a child context. The same device factory is registered as both
 * the hardware printer factory and the hardware reader factory. Each scanner install builds a new
 * SmartPosScanner over the shared service connection.
 */
package app.selderix.pin

import app.card.reader.ServiceConnection2
import app.card.reader.SmartPosDeviceFactory
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import printers.config.PrinterConfig
import printers.config.PrinterInstaller
import app.reader.ReaderInstaller
import app.reader2.ReaderService
import app.scanner.SmartPosScanner
import app.scanner.Scanner
import app.scanner.ScannerInstaller
import app.viewmodel3.ScannerService

class SelderixInstaller(
    private val smartPosConnection: ServiceConnection2,
    private val selderixHardwareReaderFactory: SmartPosDeviceFactory,
    private val logContextFactory: LogContextFactory
) : ReaderInstaller, ScannerInstaller, PrinterInstaller {

    /**
     * One logger, created at Info level with a fixed tag, is shared by all three install methods.
     */
    private val logger =
        logContextFactory.createForLevel("SelderixInstaller", LogLevel.Info, "--------------------------------------------------")

    override fun install(builder: PrinterConfig.PrinterBuilder) {
        logger.logMessage("Install printer")
            .withChild { logPrinterBuilder(builder, this) }
        // The factory passed in as the reader factory is also the one registered here for
        // printing.
        builder.addHardwarePrinterFactory(selderixHardwareReaderFactory)
    }

    override fun install(builder: ReaderService.ReaderServiceBuilder) {
        logger.logMessage("Install reader")
        builder.addHardwareReaderFactory(selderixHardwareReaderFactory)
    }

    override fun install(builder: ScannerService.Factory) {
        logger.logMessage("Install scanner")
            .withChild { logScannerBuilder(builder, this) }
        // A new scanner instance is created on every call rather than reused.
        builder.addScanner(createScanner())
    }

    fun createScanner(): Scanner {
        return SmartPosScanner(smartPosConnection, logContextFactory)
    }

    companion object {
        fun logPrinterBuilder(
            builder: PrinterConfig.PrinterBuilder,
            logContext: LogContext
        ) {
            logContext.logPrefixed("Builder", builder)
        }

        private fun logScannerBuilder(builder: ScannerService.Factory, logContext: LogContext) {
            logContext.logPrefixed("Builder", builder)
        }
    }
}
