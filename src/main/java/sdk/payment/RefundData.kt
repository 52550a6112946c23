/*
 * Holds a refund's authorization code, which may be null.
 */
package sdk.payment

data class RefundData(val authorizationCode: String?) {
    override fun toString(): String {
        return "SDKRefundData(authorizationCode=$authorizationCode)"
    }
}
