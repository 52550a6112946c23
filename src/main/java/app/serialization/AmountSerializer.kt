/*
 * Turns an Amount.Tip into a JSON object with amount, label and reference fields, for Gson to call
 * whenever it meets that type.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import telmetec.addString
import payment.gateway.Amount
import java.lang.reflect.Type

internal class AmountSerializer : JsonSerializer<Amount.Tip> {
    override fun serialize(gwAmount: Amount.Tip,
        typeOfSrc: Type,
        context: JsonSerializationContext): JsonElement {
        val json = JsonObject()
        json.addProperty("amount", gwAmount.amount)
        json.addProperty("label", gwAmount.label)
        // The note field is written under the key reference, not note.
        json.addString("reference", gwAmount.note)

        return json
    }
}
