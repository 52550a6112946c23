package app.device2

import java.io.Serializable

/**
 * A device's own id, as its scanner gives it (the Bluetooth address, or a fixed name for the
 * smart POS itself).
 */
data class DeviceId(val value: String) : Serializable
