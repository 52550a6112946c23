package app.descriptor

/**
 * Device error kinds, the same for every reader family.
 */
enum class PosErrorCode {
    CMD_ERROR,
    TIMEOUT,
    DEVICE_BUSY,
    /**
     * This is also what the device answers after reset() stops its work.
     */
    DEVICE_RESET,
    INPUT_INVALID_FORMAT,
    UNKNOWN
}
