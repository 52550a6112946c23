/*
 * Reads a DeferredError from the code, message and emvTags fields of the body's nested data
 * object.
 */
package app.serialization

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import app.network.getStringOrDefault
import payment.gateway.DeferredError
import java.lang.reflect.Type

internal class CodeMessageDeserializer : JsonDeserializer<DeferredError> {
    override fun deserialize(json: JsonElement, type: Type?, context: JsonDeserializationContext?): DeferredError {
        // The root must be an object that holds an object under data; otherwise this throws before
        // any field is read.
        val data = json.asJsonObject["data"].asJsonObject
        val code = data.getStringOrDefault("code")
        val message = data.getStringOrDefault("message")
        val tlvs = data.getStringOrDefault("emvTags")
        return DeferredError(message, code, tlvs)
    }
}
