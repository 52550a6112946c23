package app.device2

import java.io.Serializable

/**
 * Identifies a found device: its Bluetooth address, or "SMART-POS" for the terminal itself. A data
 * class, so ids found in different scans compare equal.
 */
data class DeviceId(val value: String) : Serializable
