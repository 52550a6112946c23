package app.mapping

import pos.reader.Device as SDKDevice
import app.device2.Device
import app.device2.NormalDevice

object DefaultDeviceMapper : DeviceMapper {
    // Never claims a device, so CompositeDeviceMapper does not pick it
    override fun canHandle(sdkDevice: SDKDevice) = false
    /**
     * Reachable only through a direct call, since canHandle never claims a device.
     */
    override fun map(sdkDevice: SDKDevice): Device = NormalDevice(
            sdkDevice.id.mapDeviceCapabilities(),
            sdkDevice.name,
            sdkDevice.type.mapDeviceType(),
            sdkDevice.strength.mapReaderDevice()
    )
}
