package app.payment.model

/**
 * Unlike refunds and cancels, an approved payment always carries its authorization code.
 */
data class PaymentResponseData(
    val authorizationCode: String
)
