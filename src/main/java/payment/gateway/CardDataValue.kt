/*
 * Sealed family of card data wrappers in which every variant carries a nullable value string, and
 * only MaskedCardData adds optional masked PAN, expiry and CVV fields.
 */
package payment.gateway

sealed class CardDataValue(val value: String?) {
    class RawCardData(
        value: String?
    ): CardDataValue(value)
    class MaskedCardData(
        value: String?,
        val maskedPan: String?,
        val expiry: String? = null,
        val cvv: String? = null
    ): CardDataValue(value)
    class TrackCardData(
        value: String?
    ): CardDataValue(value)
    class HashedCardData(
        value: String?
    ): CardDataValue(value)
    class TokenCardData(
        value: String?
    ): CardDataValue(value)
}
