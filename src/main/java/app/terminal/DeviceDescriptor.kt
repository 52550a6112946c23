/*
 * Copies a reader Device into a plain descriptor that can be turned into a string-keyed map.
 */
package app.terminal

import pos.reader.Device
import pos.reader.ReaderModel as ReaderType

class DeviceDescriptor(
    val name: String,
    val id: String,
    val rawId: String,
    val strength: String,
    val type: DeviceType
) {
    /**
     * Keys match the "device" map that ConnectionState.deviceInfo builds.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "name" to name,
        "id" to id,
        "rawId" to rawId,
        "strength" to strength,
        "type" to type.name
    )

    companion object {
        // Turns the name, raw id and strength into strings, and maps the reader model to
        // DeviceType. Any model other than these three throws IllegalArgumentException, so a newly
        // supported model needs its own branch here.
        fun fromSdkDevice(sdkDevice: Device, id: String): DeviceDescriptor {
            val name = sdkDevice.name
            val rawId = sdkDevice.id.toString()
            val strength = sdkDevice.strength.toString()
            val type = when (sdkDevice.type) {
                ReaderType.Qpos -> DeviceType.Qpos
                ReaderType.SmartPos -> DeviceType.SmartPos
                ReaderType.AlbeLor -> DeviceType.AlbeLor
                else -> throw IllegalArgumentException("Unknown device type")
            }
            return DeviceDescriptor(name, id, rawId, strength, type)
        }
    }
}
