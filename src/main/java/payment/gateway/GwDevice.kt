package payment.gateway

/**
 * Battery charge is optional, while model and serial are always required.
 */
data class GwDevice(
    val batteryCharge: Double?,
    val model: ReaderType,
    val serial: String
)

/** The name the gateway client's users write for GwDevice. */
typealias Device = GwDevice
