/*
 * Turns scan data into a payment Reader by finding a hardware factory able to build a CardReader
 * for the scanned device and wrapping it in an MposReader. The builder collects hardware factories
 * into one composite, and it is the only way to get a ReaderFactory because the constructor is
 * private. The composite asks its factories in insertion order, so the first registered factory
 * that supports a device wins.
 */
package app.reader2

import app.device2.Device
import app.device2.ScanData
import app.logging.LogContextFactory
import app.payments.transaction.MposReader
import app.payments.transaction.Reader
import app.payments.transaction.SwipePinDecider
import hardware.CardReader
import hardware.HardwareReaderFactory

class ReaderFactory private constructor(
        private val hardwareReaderFactory: HardwareReaderFactory,
        private val swipePinDecider: SwipePinDecider,
        private val logContextFactory: LogContextFactory
) {

    fun createReader(scanData: ScanData): Reader {
        // An unsupported device is reported as UnsupportedDeviceException naming the scan type,
        // which callers can catch instead of the composite's IllegalArgumentException.
        if (!hardwareReaderFactory.supports(scanData.device)) {
            throw UnsupportedDeviceException(scanData.type)
        }

        val cardReader: CardReader = hardwareReaderFactory.createReader(scanData.device)

        return MposReader(scanData, cardReader, swipePinDecider, logContextFactory)
    }

    class ReaderFactoryBuilder {
        /**
         * Factories added later still reach any ReaderFactory already built, since the same
         * composite is passed on.
         */
        private val compositeFactory = CompositeHardwareReaderFactory()

        fun addHardwareReaderFactory(hardwareReaderFactory: HardwareReaderFactory): ReaderFactoryBuilder {
            compositeFactory.addFactory(hardwareReaderFactory)
            return this
        }

        fun build(swipePinDecider: SwipePinDecider, logContextFactory: LogContextFactory): ReaderFactory =
                ReaderFactory(compositeFactory, swipePinDecider, logContextFactory)
    }

    class CompositeHardwareReaderFactory : HardwareReaderFactory {
        private val factories = mutableListOf<HardwareReaderFactory>()

        override fun supports(device: Device): Boolean = factories.any { it.supports(device) }

        override fun createReader(device: Device): CardReader {
            for (factory in factories) {
                if (factory.supports(device)) return factory.createReader(device)
            }
            throw IllegalArgumentException("Device $device not supported")
        }

        fun addFactory(hardwareReaderFactory: HardwareReaderFactory) {
            factories.add(hardwareReaderFactory)
        }
    }
}
