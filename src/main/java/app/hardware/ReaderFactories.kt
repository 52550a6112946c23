/*
 * Entry points for creating the installer plugin, optionally with a custom PinTextStore, and for
 * wrapping a device together with its reader info.
 */
package app.hardware

import app.device.ReaderDevice
import app.device2.Device
import app.modules2.KoinPlugin
import app.reader.pos.PinTextStore
import app.reader.info.ReaderInfo
import payment.card.PaymentCard

object ReaderFactories {

    private val defaultFactory = PaymentCard()

    fun createInstaller(installer: PinTextStore? = null): KoinPlugin {
        return InstallerAdapter(installer)
    }

    fun wrapDevice(
        device: Device,
        readerInfo: ReaderInfo
    ): Device {
        return ReaderDevice(device, readerInfo)
    }

}
