package payment.gateway

/**
 * Every field is nullable, so an error may carry no message or code.
 */
data class GwDeferredError(
        val message: String?,
        val code: String?,
        val tlvs: String?
)
