package payment.gateway

/**
 * Mutable vars with null defaults let an empty plan be created and filled later.
 */
data class GwPaymentPlan (
        var installments:Int? = null,
        var code : String? = null
)

/** The name the gateway client's users write for GwPaymentPlan. */
typealias PaymentPlan = GwPaymentPlan
