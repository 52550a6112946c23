/*
 * Writes a taxed amount as a JSON array of its taxes, each element serialized through the Gson
 * context.
 */
package app.serialization

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.transaction.TransactionAmount.TaxedAmount
import java.lang.reflect.Type

internal class TaxesSerializer : JsonSerializer<TaxedAmount> {

    /**
     * An empty taxes list gives []. With a null context, each tax adds a JSON null, because
     * JsonArray.add stores null that way.
     */
    fun serializeTaxes(taxedAmount: TaxedAmount, context: JsonSerializationContext?): JsonArray =
        JsonArray().also { jsonArray ->
            taxedAmount.taxes.forEach { tax ->
                jsonArray.add(context?.serialize(tax, tax.javaClass))
            }
        }

    /**
     * Unlike the other serializers here, a null input throws JsonParseException instead of giving
     * an empty result.
     */
    override fun serialize(
        taxedAmount: TaxedAmount?,
        type: Type?,
        context: JsonSerializationContext?
    ): JsonElement = taxedAmount?.let {
        serializeTaxes(taxedAmount, context)
    }
        ?: throw JsonParseException("Taxes missing")
}
