/*
 * Writes the CardCode alias of sdk.payment.AccountType as its bare name, CC or CA, in a JSON
 * string primitive.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import sdk.payment.AccountType as CardCode
import java.lang.reflect.Type

internal class CardCodeSerializer : JsonSerializer<CardCode> {
    override fun serialize(src: CardCode, type: Type?,
        context: JsonSerializationContext?): JsonElement {
        // The when has no else, so it must list every enum value to compile.
        val json = when (src) {
            CardCode.CC -> JsonPrimitive("CC")
            CardCode.CA -> JsonPrimitive("CA")
        }
        return json
    }

    companion object
}
