package payment.gateway

/**
 * Both fields are required, so a confirmation cannot be built without a reference number.
 */
data class GwConfirmation(
        val applicationKey: String,
        val refNumber: String
)

/** The name the gateway client's users write for GwConfirmation. */
typealias Confirmation = GwConfirmation
