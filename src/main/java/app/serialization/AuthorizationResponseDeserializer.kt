/*
 * Turns a gateway authorization reply into a GwTransactionResponse from the fields nested under
 * its top-level "data" object.
 */
package app.serialization

import app.network.getStringOrDefault
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import payment.gateway.GwTransactionResponse
import java.lang.reflect.Type

class AuthorizationResponseDeserializer : JsonDeserializer<GwTransactionResponse> {

    /**
     * Throws if "data" or "authorizationCode" is absent or has the wrong JSON type, while
     * processorResponseTags goes through getStringOrDefault.
     */
    override fun deserialize(
        json: JsonElement,
        type: Type?,
        context: JsonDeserializationContext?
    ): GwTransactionResponse =
        json.asJsonObject.get("data").asJsonObject.let {
            GwTransactionResponse(
                authorizationCode = it["authorizationCode"].asString,
                tlvs = it.getStringOrDefault("processorResponseTags")
            )
        }
}
