/*
 * Hardware reader factory that accepts only Qpos devices. For each accepted device it builds a
 * QposHardwareReader over the shared PosDevice, coroutine scope, log factory, clock and PIN
 * decider. A ReaderDevice gets that reader wrapped in a FallbackCardReader holding the device's
 * own reader info.
 */
package app.reader.pos

import app.device.ReaderDevice
import app.device2.Device
import app.device2.DeviceType
import app.logging.LogContextFactory
import app.time.Clock
import com.ixvaza.reader.qpos.hardware.QposHardwareReaderNormal as QposHardwareReader
import hardware.CardReader as HardwareCardReader
import hardware.HardwareReaderFactory
import kotlinx.coroutines.CoroutineScope
import pin.PinDecider

internal class CardReaderFactory(
    private val posService: PosDevice,
    private val coroutineScope: CoroutineScope,
    private val logContextFactory: LogContextFactory,
    private val clock: Clock,
    private val pinDecider: PinDecider,
) : HardwareReaderFactory {
    override fun supports(device: Device): Boolean = when (device.type) {
        DeviceType.Qpos -> true
        else -> false
    }

    override fun createReader(device: Device): HardwareCardReader {
        // createReader repeats the supports check, so a non-Qpos device fails with
        // IllegalArgumentException before any reader is built.
        if (!supports(device)) {
            throw IllegalArgumentException("Device type : ${device.type} not supported")
        }
        val posReader = QposHardwareReader(posService, clock, coroutineScope, logContextFactory, pinDecider)
        // A ReaderDevice gets the wrapper, leaving only connect, disconnect and info usable; other
        // Qpos devices get the full reader.
        return if (device is ReaderDevice) {
            FallbackCardReader(device.readerInfo, posReader)
        } else {
            posReader
        }
    }
}
