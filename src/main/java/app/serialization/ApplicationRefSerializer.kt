/*
 * Writes a Confirmation as an object with its applicationKey and refNumber; a null confirmation
 * yields an empty object rather than JSON null.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.gateway.Confirmation
import java.lang.reflect.Type

internal class ApplicationRefSerializer : JsonSerializer<Confirmation> {
    override fun serialize(confirmation: Confirmation?, type: Type?, context: JsonSerializationContext?): JsonElement {
        val json = JsonObject()

        // Inside run, applicationKey and refNumber resolve to the confirmation's own properties.
        confirmation?.run {
            json.addProperty("applicationKey", applicationKey)
            json.addProperty("refNumber", refNumber)
        }

        return json
    }

    companion object
}
