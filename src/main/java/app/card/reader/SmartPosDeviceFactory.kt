/*
 * Creates SmartPosHardwareReader instances for devices whose type is SmartPos, passing on the
 * clock, configuration, file check and AppNameResolver given at construction. The class implements
 * both the reader and the printer factory interfaces, and createCardReader only returns
 * createReader's result typed as CardReader.
 */
package app.card.reader

import app.config2.FileIntegrityCheck
import app.device2.Device
import app.device2.DeviceType
import app.emv.toBundle
import app.payments.transaction.AppNameResolver
import app.time.Clock
import hardware.CardReader
import hardware.HardwareReaderFactory
import printers.hardware.HardwarePrinterFactory

class SmartPosDeviceFactory(private val configuration: SmartPosHardwareReaderConfiguration,
                            private val fileValidator: FileIntegrityCheck,
                            private val clock: Clock,
                            private val panMasker: AppNameResolver
) : HardwareReaderFactory, HardwarePrinterFactory {
    override fun supports(device: Device) = device.type == DeviceType.SmartPos

    fun createCardReader(device: Device): CardReader = createReader(device)

    override fun createReader(device: Device): SmartPosHardwareReader {
        // createReader can be called directly, so it checks the type again rather than relying on
        // supports having been called.
        if (!supports(device)) {
            throw IllegalArgumentException("Device type : ${device.type} not supported")
        }
        // Each call builds a new reader; the trailing lambda converts a map to a Bundle with
        // toBundle.
        return SmartPosHardwareReader(
                clock,
                configuration,
                fileValidator,
                panMasker
        ) { map -> map.toBundle() }
    }
}
