package battery

/**
 * The reader's battery: the charge as a fraction from 0 to 1 (null when the reader gives none) and
 * whether it is charging.
 */
data class BatteryInfo(
    val percentage: Double?,
    val charging: Boolean,
)
