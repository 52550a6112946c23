/*
 * Immutable value holder for one optional authorization code, with data-class equality and copy.
 */
package app.payment.model

data class CancelResponseData(
    val authorizationCode: String?
)
