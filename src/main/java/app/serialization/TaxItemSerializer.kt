/*
 * Writes one tax as a JSON object with a "label" and an "amount" field.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.transaction.Tax
import java.lang.reflect.Type

internal class TaxItemSerializer : JsonSerializer<Tax> {

    /**
     * A null tax gives an empty object; "amount" holds the raw amount.amount.
     */
    override fun serialize(tax: Tax?, type: Type?, context: JsonSerializationContext?): JsonElement =
        JsonObject().also { jsonObject ->
            tax?.run {
                // Inside run, label and amount resolve to the tax's own properties, while
                // addProperty targets the new object.
                jsonObject.addProperty("label", label)
                jsonObject.addProperty("amount", amount.amount)
            }
        }
}
