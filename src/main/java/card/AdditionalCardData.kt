package card

import app.card.CardBrand

/**
 * Card details the merchant's app supplies at confirmation, beside what the reader read. The cvv
 * is optional.
 */
data class AdditionalCardData(
    val brand: CardBrand,
    val cardType: CardType,
    val cvv: String?,
)
