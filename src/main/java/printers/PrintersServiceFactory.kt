/*
 * Collects hardware printer factories through a builder into one registry, then wraps that
 * registry and a log context factory in a service factory. Build hands over the builder's own
 * registry instance, so factories added after build still land in it.
 */
package printers

import app.logging.LogContextFactory
import printers.hardware.HardwarePrinterFactory

internal class PrintersServiceFactory private constructor(
    val hardwarePrinterFactory: HardwarePrinterFactory,
    private val logContextFactory: LogContextFactory,
) {
    class HardwarePrinterFactoryRegistry : HardwarePrinterFactory {
        /**
         * Kept in insertion order, and duplicates are not filtered.
         */
        private val factories = mutableListOf<HardwarePrinterFactory>()

        fun addFactory(hardwarePrinterFactory: HardwarePrinterFactory) {
            factories.add(hardwarePrinterFactory)
        }
    }

    internal class Builder {

        private val hardwarePrinterFactories = HardwarePrinterFactoryRegistry()

        fun addHardwarePrinterFactory(hardwarePrinterFactory: HardwarePrinterFactory): Builder =
            this.also {
                hardwarePrinterFactories.addFactory(hardwarePrinterFactory)
            }

        fun build(logContextFactory: LogContextFactory): PrintersServiceFactory =
            PrintersServiceFactory(
                hardwarePrinterFactory = hardwarePrinterFactories,
                logContextFactory = logContextFactory,
            )
    }
}
