/*
 * Same shape as CancelResponseData: a value holder for one optional authorization code.
 */
package app.payment.model

data class RefundResponseData(
    val authorizationCode: String?
)
