package app.transaction2

import app.network.AuthToken
import com.google.gson.JsonObject
import java.io.Serializable

/**
 * Holds a JSON payload with the AuthToken it was issued under, kept together as one Serializable
 * value.
 */
data class CardTransactionConfirmation(
    val json: JsonObject,
    val authToken: AuthToken
) : Serializable
