package app.mapping

import E5.SdkNormalDevice
import I5.SDKDevice
import R1.Device
import R1.NormalDevice

object SdkDeviceMapper : DeviceMapper {
    /**
     * Claims only SdkNormalDevice instances; any other SDKDevice subtype falls through to later
     * mappers.
     */
    override fun canHandle(sdkDevice: SDKDevice) = sdkDevice is SdkNormalDevice
    /**
     * Builds the same NormalDevice from id, name, type and strength as DefaultDeviceMapper.
     */
    override fun map(sdkDevice: SDKDevice): Device = NormalDevice(
            TransactionMapper.mapDeviceCapabilities(sdkDevice.id),
            sdkDevice.name,
            TransactionMapper.mapReaderModel(sdkDevice.type),
            TransactionMapper.mapReaderDevice(sdkDevice.strength)
    )
}
