package device.service

/**
 * Abstraction over the AIDL DeviceInfo device service
 */
interface DeviceInfo {
    /**
     * Gets the firmware version
     */
    val firmwareVersion: String

    /**
     * Gets the hardware version
     */
    val hardwareVersion: String

    /**
     * Gets the serial number of a device
     */
    val serialNo: String
}
