package app.transaction2

import app.network.AuthToken
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Serializable

/**
 * Holds a JSON payload with the AuthToken it was issued under, kept together as one Serializable
 * value.
 */
data class CardTransactionConfirmation(
    val json: JsonObject,
    val authToken: AuthToken
) : Serializable {
    // JsonObject is not Serializable, so the payload is written as its JSON text.
    private fun writeReplace(): Any = Serialized(json.toString(), authToken)

    private class Serialized(val json: String, val authToken: AuthToken) : Serializable {
        private fun readResolve(): Any = CardTransactionConfirmation(JsonParser.parseString(json).asJsonObject, authToken)
    }
}
