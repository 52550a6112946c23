/*
 * Pairs a required authorization code with an optional TLV string.
 */
package payment.gateway

data class GwTransactionResponse(
    val authorizationCode: String,
    val tlvs: String?
)
