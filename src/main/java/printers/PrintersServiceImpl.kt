/*
 * Assembles a PrinterConfig implementation from hardware printer factories, a scanner service and
 * a log context factory. PrintersServiceBuilder forwards each factory to an inner
 * PrintersServiceFactory.Builder. On build, it passes the same log context factory both to that
 * factory and to the new service, which makes its own logger from it.
 */
package printers

import app.logging.LogContextFactory
import app.logging.LogLevel
import printers.config.PrinterConfig.PrinterBuilder
import printers.config.PrinterConfig
import printers.hardware.HardwarePrinterFactory
import app.scanner.ScannerService

class PrintersServiceImpl private constructor(
    private val scannersService: ScannerService,
    private val printersFactory: PrintersServiceFactory,
    logContextFactory: LogContextFactory,

    ) : PrinterConfig {
    /**
     * Logger is created at Info level under the class's simple name.
     */
    private val logger =
        logContextFactory.createForLevel(PrintersServiceImpl::class.simpleName!!, LogLevel.Info, "--------------------------------------------------")


    class PrintersServiceBuilder : PrinterBuilder {

        private val factoryBuilder = PrintersServiceFactory.Builder()

        override fun addHardwarePrinterFactory(hardwarePrinterFactory: HardwarePrinterFactory): PrinterBuilder =
                this.also { factoryBuilder.addHardwarePrinterFactory(hardwarePrinterFactory) }


        // Each call builds a new service factory from the same inner builder, so services built in
        // turn share one factory registry.
        fun build(scannersService: ScannerService, logContextFactory: LogContextFactory) : PrinterConfig =
            PrintersServiceImpl(
                scannersService = scannersService,
                printersFactory = factoryBuilder.build(logContextFactory),
                logContextFactory = logContextFactory,
            )
        }


    }
