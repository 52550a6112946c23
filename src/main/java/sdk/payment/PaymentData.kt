/*
 * Carries a payment's authorization code, which is never null.
 */
package sdk.payment

data class PaymentData(val authorizationCode: String) {
    override fun toString(): String {
        return "SDKPaymentData(authorizationCode=$authorizationCode)"
    }
}
