package printers.hardware

/**
 * Makes the printers of one device family.
 */
interface HardwarePrinterFactory
