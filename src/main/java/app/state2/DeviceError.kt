package app.state2

/**
 * Represents errors related to device availability or compatibility.
 *
 * Used to signal why a device cannot be accessed or operated by the application.
 *
 * ### Error Types:
 * - [DeviceNotAvailable] — The device is missing, disconnected, or otherwise unreachable.
 * - [DeviceNotSupported] — The device is recognized but not compatible with this implementation or firmware.
 *
 * Example:
 * ```
 * when (error) {
 *     DeviceError.DeviceNotAvailable -> showToast("Device not found")
 *     DeviceError.DeviceNotSupported -> showToast("Unsupported device")
 * }
 * ```
 *
 * @see DeviceNotAvailable Indicates that the device cannot be located or connected to.
 * @see DeviceNotSupported Indicates that the device is present but incompatible.
 */
enum class DeviceError {

    /**
     * The device is not currently available or cannot be connected to.
     *
     * Typically indicates that the device is off, disconnected, unpaired, or otherwise unreachable.
     */
    DeviceNotAvailable,

    /**
     * The device is known to the system but is not supported by this implementation.
     *
     * For example, the device may use an unsupported communication protocol,
     * have incompatible firmware, or not belong to a recognized manufacturer.
     */
    DeviceNotSupported

}
