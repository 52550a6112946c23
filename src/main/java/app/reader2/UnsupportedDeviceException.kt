/*
 * Runtime exception whose message names the unsupported device type.
 */
package app.reader2

import app.device2.DeviceType

class UnsupportedDeviceException(deviceType: DeviceType) : RuntimeException("$deviceType not supported")
