/*
 * Three supported reader models, filled in by DeviceDescriptor.fromSdkDevice.
 */
package app.terminal

enum class DeviceType {
    Qpos,
    SmartPos,
    AlbeLor
}
