package payment.gateway

/**
 * Every field is nullable, so an error may carry no message or code.
 */
data class GwDeferredError(
        val message: String?,
        val code: String?,
        val tlvs: String?
)

/** The name the gateway client's users write for GwDeferredError. */
typealias DeferredError = GwDeferredError
