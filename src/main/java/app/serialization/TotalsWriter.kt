/*
 * Writes a BillingInfo's currency, tax detail, net and tax totals, and an optional amounts array
 * into the caller's JSON object.
 */
package app.serialization

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import payment.gateway.BillingInfo
import payment.transaction.TransactionAmount

internal class TotalsWriter {
    fun writeTotals(src: BillingInfo, json: JsonObject, context: JsonSerializationContext) {
        val totals = JsonObject()

        // Only a TaxedAmount gets a full taxes entry, serialized by its runtime class; any other
        // kind still feeds totals.taxes below.
        val taxes = src.taxes
        json.addProperty("currencyCode", src.currencyCode)

        when (taxes) {
            is TransactionAmount.TaxedAmount -> json.add("taxes", context.serialize(taxes, taxes.javaClass))
            else -> {}
        }

        totals.addProperty("net", src.net)
        totals.addProperty("taxes", taxes.amount.amount)

        json.add("totals", totals)

        // The amounts key is left out when amounts is null; an empty list gives an empty array.
        src.amounts?.run {
            val amountsJson = JsonArray()
            this.forEach { amountsJson.add(context.serialize(it)) }
            json.add("amounts", amountsJson)
        }
    }

    companion object
}
