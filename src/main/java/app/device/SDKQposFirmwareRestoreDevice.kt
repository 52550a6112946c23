package app.device

import app.config.TransactionConfig
import app.reader.info.ReaderInfo
import pos.reader.Device
import pos.reader.DeviceId
import pos.reader.ReaderRank as SdkConnectionStrength
import pos.reader.ReaderModel as SdkDeviceType

/**
 * Device metadata container for qPOS firmware restore operations.
 *
 * Groups the underlying SDK [Device], the resolved [ReaderInfo], and the
 * [TransactionConfig] used for the restore flow. Implements [Device] by
 * delegating core identity properties to [sdkDevice].
 *
 * Equality and hash code consider all fields contained in the device.
 *
 * @property sdkDevice Underlying SDK device instance.
 * @property readerInfo Metadata describing the reader model.
 * @property configuration Transaction configuration used for restore.
 */
data class SDKQposFirmwareRestoreDevice(
    val sdkDevice: Device,
    val readerInfo: ReaderInfo,
    override val configuration: TransactionConfig,
) : Device {

    /** @see Device.id */
    override val id: DeviceId
        get() = sdkDevice.id

    /** @see Device.name */
    override val name: String
        get() = sdkDevice.name

    /** @see Device.type */
    override val type: SdkDeviceType
        get() = sdkDevice.type

    /** @see Device.strength */
    override val strength: SdkConnectionStrength
        get() = sdkDevice.strength
}
