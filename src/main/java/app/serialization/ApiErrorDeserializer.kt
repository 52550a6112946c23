package app.serialization

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import telmetec.getJsonArray
import telmetec.getJsonObject
import telmetec.getString
import payment.gateway.ProcessError
import java.lang.reflect.Type

internal class ApiErrorDeserializer(private val statusCodeKey: String) : JsonDeserializer<ProcessError> {
    override fun deserialize(json: JsonElement, type: Type?, context: JsonDeserializationContext?): ProcessError {
        val root = json.asJsonObject
        // The status code key is supplied by the caller; a missing or non-numeric value throws
        // here.
        val statusCode = root.get(statusCodeKey).asInt
        val errors = getJsonArray(root, "errors")

        // With no error entries only the status code is reported.
        if (errors == null || errors.size() == 0) {
            return ProcessError(statusCode)
        }

        // Note that we're ignoring/losing the rest of the errors
        val first = errors[0].asJsonObject

        val error = getString(first, "detail")
        val code = getString(first, "code")
        val link = getString(first, "link")
        val meta = getJsonObject(first, "meta")
        // Every issuer field stays null when meta or issuerResponse is absent, so partial payloads
        // still build a ProcessError.
        val issuerResponse = meta?.let { getJsonObject(it, "issuerResponse") }
        val responseCode = issuerResponse?.let { getString(it, "message") }
        val responseMessage = issuerResponse?.let { getString(it, "messageDescription") }
        val tlvs = issuerResponse?.let { getString(it, "emvTags") }

        return ProcessError(statusCode, code, error, link, responseCode, responseMessage, tlvs)
    }
}
