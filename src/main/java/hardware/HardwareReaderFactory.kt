package hardware

import app.device2.Device

/**
 * Builds the hardware reader of the devices of one reader family.
 */
interface HardwareReaderFactory {
    fun supports(device: Device): Boolean

    /**
     * Pairs with supports: ask that first for the device passed here.
     */
    fun createReader(device: Device): CardReader
}
