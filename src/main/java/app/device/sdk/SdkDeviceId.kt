package app.device.sdk

import app.device2.DeviceId
import pos.reader.DeviceId as SdkDeviceIdentifier

/**
 * The SDK id of a device the scanners found: it carries the scanner's own device id.
 */
data class SdkDeviceId(val id: DeviceId) : SdkDeviceIdentifier
