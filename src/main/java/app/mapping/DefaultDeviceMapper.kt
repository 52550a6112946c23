package app.mapping

import I5.SDKDevice
import R1.Device
import R1.NormalDevice

object DefaultDeviceMapper : DeviceMapper {
    // Never claims a device, so CompositeDeviceMapper does not pick it
    override fun canHandle(sdkDevice: SDKDevice) = false
    /**
     * Reachable only through a direct call, since canHandle never claims a device.
     */
    override fun map(sdkDevice: SDKDevice): Device = NormalDevice(
            TransactionMapper.mapDeviceCapabilities(sdkDevice.id),
            sdkDevice.name,
            TransactionMapper.mapReaderModel(sdkDevice.type),
            TransactionMapper.mapReaderDevice(sdkDevice.strength)
    )
}
