package app.device.sdk

import app.config.TransactionConfig
import app.device2.Device as ScannedDevice
import app.mapping.mapDeviceModel
import pos.reader.Device
import pos.reader.DeviceId
import pos.reader.ReaderModel as DeviceType
import pos.reader.ReaderRank as Strength

/**
 * Wraps a scanned device; every property is read live from it, so changes to the wrapped device show
 * through.
 */
data class SDKNormalDevice(
    private val device: ScannedDevice,
    override val configuration: TransactionConfig = TransactionConfig.Builder().build(),
) : Device {
    override val id: DeviceId
        get() = SdkDeviceId(device.id)

    override val name: String
        get() = device.name

    override val type: DeviceType
        get() = device.type.mapDeviceModel()

    override val strength: Strength
        get() = SDKNormalDeviceConnectionStrength(device.strength)
}
