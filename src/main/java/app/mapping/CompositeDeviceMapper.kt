/*
 * Picks the first mapper, in list order, that accepts the SDK device and returns its result.
 */
package app.mapping

import pos.reader.Device as SDKDevice
import app.device2.Device

class CompositeDeviceMapper(@JvmField val mappers: List<DeviceMapper>) {
    fun mapDevice(sdkDevice: SDKDevice): Device {
        for (mapper in mappers) {
            if (mapper.canHandle(sdkDevice)) {
                return mapper.map(sdkDevice)
            }
        }
        // An empty list or no accepting mapper ends here.
        throw IllegalStateException("There are no mappers that can handle this SDKDevice: ${sdkDevice::class.java} ")
    }
}
