/*
 * Reads an error response body into a ProcessError: the status code always, plus details from the
 * first entry of an errors array and its nested issuer response when they are present.
 */
package app.serialization

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import telmetec.getJsonArray
import telmetec.getJsonObject
import telmetec.getString
import payment.gateway.ProcessError
import java.lang.reflect.Type

/**
 * The status code key is passed in, so each registration chooses which root field holds the
 * status.
 */
internal class ApiErrorDeserializer(private val statusCodeKey: String) : JsonDeserializer<ProcessError> {
    override fun deserialize(json: JsonElement, type: Type?, context: JsonDeserializationContext?): ProcessError {
        val root = json.asJsonObject
        // The root must hold a numeric value under statusCodeKey, or this line throws.
        val statusCode = root.get(statusCodeKey).asInt
        val errors = root.getJsonArray("errors")

        if (errors == null || errors.size() == 0) {
            return ProcessError(statusCode)
        }

        // Note that we're ignoring/losing the rest of the errors
        val first = errors[0].asJsonObject

        val error = first.getString("detail")
        val code = first.getString("code")
        val link = first.getString("link")
        val meta = first.getJsonObject("meta")
        // Each nested lookup uses a safe call, so a missing meta or issuerResponse leaves the
        // three issuer fields null instead of failing.
        val issuerResponse = meta?.let { it.getJsonObject("issuerResponse") }
        val responseCode = issuerResponse?.let { it.getString("message") }
        val responseMessage = issuerResponse?.let { it.getString("messageDescription") }
        val tlvs = issuerResponse?.let { it.getString("emvTags") }

        return ProcessError(statusCode, code, error, link, responseCode, responseMessage, tlvs)
    }
}
