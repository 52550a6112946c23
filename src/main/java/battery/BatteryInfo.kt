package battery

/**
 * A reader's battery: [percentage] is the charge from 0.0 to 1.0, null when the reader did not
 * report a usable level.
 */
data class BatteryInfo(
    val percentage: Double?,
    val charging: Boolean,
)
