/*
 * Reads and writes fields in a CardTransactionConfirmation's JSON. Mandatory top-level strings
 * throw RuntimeException when absent, while nested lookups return null at the first missing level.
 */
package payment

import app.card.CardBrand
import app.transaction2.CardTransactionConfirmation
import telmetec.getBigDecimal
import telmetec.getOrCreateJsonObject
import telmetec.getString

/**
 * addProperty replaces any brand already stored under paymentMethod.cardInfo.
 */
fun CardTransactionConfirmation.setCardBrand(cardBrand: CardBrand) {
    json
        .getOrCreateJsonObject("paymentMethod")
        .getOrCreateJsonObject("cardInfo")
        .addProperty("brand", cardBrand.brand)
}

fun CardTransactionConfirmation.getApplicationKey() =
    json.getString("applicationKey")
        ?: throw RuntimeException("ApplicationKey is a mandatory field")

/**
 * Returns null if paymentMethod, cardInfo or brand is missing; otherwise wraps the string in
 * CardBrand.
 */
fun CardTransactionConfirmation.getCardBrand() =
    json.getAsJsonObject("paymentMethod")
        ?.getAsJsonObject("cardInfo")
        ?.getString("brand")
        ?.let { CardBrand(it) }

/**
 * Returns null unless billingInfo.totals.net is present.
 */
fun CardTransactionConfirmation.getNetTotal() =
    json.getAsJsonObject("billingInfo")
        ?.getAsJsonObject("totals")
        ?.getBigDecimal("net")

fun CardTransactionConfirmation.getRefNumber() =
    json.getString("refNumber")
        ?: throw RuntimeException("RefNumber is a mandatory field")
