/*
 * Accepts only SDKNormalDevice instances and builds a NormalDevice from them, converting id, type
 * and strength with extension functions and copying the name unchanged.
 */
package app.mapping

import app.device.sdk.SDKNormalDevice as SdkNormalDevice
import pos.reader.Device as SDKDevice
import app.device2.Device
import app.device2.NormalDevice

object SdkDeviceMapper : DeviceMapper {
    override fun canHandle(sdkDevice: SDKDevice) = sdkDevice is SdkNormalDevice
    override fun map(sdkDevice: SDKDevice): Device = NormalDevice(
            sdkDevice.id.mapDeviceCapabilities(),
            sdkDevice.name,
            sdkDevice.type.mapDeviceType(),
            sdkDevice.strength.mapReaderDevice()
    )
}
