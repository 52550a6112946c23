package device.magicpos

import app.coroutine.AppCoroutineScope
import app.device2.Device
import app.device2.DeviceType
import app.logging.LogContextFactory
import app.pin.PinProvider
import app.reader.CardReader
import app.reader.HardwareReaderFactory
import app.time.Clock
import pos.device.AlbeLorCardReader
import pos.device.PosDevice

/**
 * Builds card readers for devices whose type is AlbeLor; every reader it creates shares the one
 * injected PosDevice, scope, clock and PIN provider.
 */
class AlbeLorReaderFactory(
  private val albeLorService: PosDevice,
  private val coroutineScope: AppCoroutineScope,
  private val logContextFactory: LogContextFactory,
  private val clock: Clock,
  private val pinProvider: PinProvider,
) : HardwareReaderFactory {
  override fun supports(device: Device): Boolean {
    return device.type == DeviceType.AlbeLor
  }

  override fun createReader(device: Device): CardReader {
    // Fails with IllegalArgumentException for any other device type, so callers are expected to
    // check supports first.
    require(supports(device)) { "Device type : ${device.type} not supported" }
    return AlbeLorCardReader(albeLorService, clock, pinProvider, coroutineScope, logContextFactory)
  }
}
