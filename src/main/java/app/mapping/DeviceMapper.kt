/*
 * Mapper contract; CompositeDeviceMapper calls map only after canHandle returns true.
 */
package app.mapping

import pos.reader.Device as SDKDevice
import app.device2.Device

interface DeviceMapper {
    fun canHandle(sdkDevice: SDKDevice): Boolean
    fun map(sdkDevice: SDKDevice): Device
}
