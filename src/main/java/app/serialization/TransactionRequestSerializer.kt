/*
 * Completes a gateway transaction's request JSON. Starting from the object src.json returns, it
 * fills the billing, context, card and entry-mode sections through separate writer classes, then
 * sets a top-level date.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import telmetec.getOrCreateJsonObject
import payment.gateway.GwTransaction
import java.lang.reflect.Type

internal class TransactionRequestSerializer : JsonSerializer<GwTransaction> {

    /**
     * Writes into the object src.json returns and returns that same object.
     */
    override fun serialize(
        src: GwTransaction,
        type: Type?,
        context: JsonSerializationContext
    ): JsonElement = src.json.also { json ->
        // billingInfo
        val billingInfoElement = json.getOrCreateJsonObject("billingInfo")
        // A new writer is created for each section on every call, so no writer instance is shared
        // between requests.
        TotalsWriter().writeTotals(src.gwBillingInfo, billingInfoElement, context)
        // context
        val contextElement = json.getOrCreateJsonObject("context")
        TerminalInfoWriter().writeTerminalInfo(src.gwContext, contextElement, context)

        // cardInfo
        val cardInfoElement = json
            .getOrCreateJsonObject("paymentMethod")
            .getOrCreateJsonObject("cardInfo")
        // The card and entry-mode writers each get their own object under paymentMethod, looked up
        // separately.
        CardDataWriter().writeCardData(src.gwCardInfo, cardInfoElement, context)

        // entryMode
        val entryModeElement = json
            .getOrCreateJsonObject("paymentMethod")
            .getOrCreateJsonObject("entryMode")
        // After this, addProperty sets "date", and it replaces any "date" value already in the
        // object.
        CardDataSourceWriter().writeCardDataSource(src.gwEntryMode, entryModeElement, context)

        // date
        json.addProperty("date", src.date)
    }
}
