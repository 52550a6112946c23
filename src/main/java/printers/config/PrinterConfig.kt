package printers.config

import printers.hardware.HardwarePrinterFactory

/**
 * The printers service, built from the hardware printer factories that the installers add.
 */
interface PrinterConfig {
    interface PrinterBuilder {
        /**
         * Returns a PrinterBuilder, so calls can be chained.
         */
        fun addHardwarePrinterFactory(hardwarePrinterFactory: HardwarePrinterFactory): PrinterBuilder
    }
}
