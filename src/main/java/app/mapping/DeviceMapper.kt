package app.mapping

import I5.SDKDevice
import R1.Device

/**
 * Callers should call map only after canHandle returned true.
 */
interface DeviceMapper {
    fun canHandle(sdkDevice: SDKDevice): Boolean
    fun map(sdkDevice: SDKDevice): Device
}
