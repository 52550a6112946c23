package app.device

import app.device2.ConnectionStrength
import app.device2.Device
import app.device2.DeviceId
import app.device2.DeviceType
import app.reader.info.ReaderInfo

/**
 * A wrapped [Device] that carries additional reader-specific metadata.
 *
 * Use [readerInfo] to access details about the reader that this
 * [device] represents. All other device properties delegate to the wrapped instance.
 *
 * @property readerInfo Information about the reader.
 */
class ReaderDevice internal constructor(
    private val device: Device,
    val readerInfo: ReaderInfo,
) : Device {
/**
 * Identifier of the wrapped device.
 */
override val id: DeviceId
    get() = device.id

    /** Name of the wrapped device. */
    override val name: String
        get() = device.name

    /** Type of the wrapped device. */
    override val type: DeviceType
        get() = device.type

    /** Connection strength of the wrapped device. */
    override val strength: ConnectionStrength
        get() = device.strength
}
