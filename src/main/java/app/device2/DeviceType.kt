/*
 * Lists the reader device families a device can be classified as.
 */
package app.device2

enum class DeviceType {
    Unknown, Qpos, AlbeLor, SmartPos, MoreFun, TapOnPhone
}
