/*
 * Maps each CardHolderAuthenticationMethod value to the upper-case string the JSON payload uses,
 * and emits it as a bare string primitive.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.gateway.CardHolderAuthenticationMethod
import java.lang.reflect.Type

internal class AuthMethodSerializer : JsonSerializer<CardHolderAuthenticationMethod?> {
    /**
     * Every branch returns a JsonPrimitive string, so an enum value with no branch here is written
     * as empty text rather than causing an error.
     */
    override fun serialize(src: CardHolderAuthenticationMethod?,
        type: Type?,
        context: JsonSerializationContext?): JsonElement =
        when (src) {
            // A null src also reaches else and becomes an empty string rather than JSON null.
            CardHolderAuthenticationMethod.NotAuthenticated -> JsonPrimitive("NOT_AUTHENTICATED")
            CardHolderAuthenticationMethod.Pin -> JsonPrimitive("PIN")
            CardHolderAuthenticationMethod.OfflinePin -> JsonPrimitive("OFFLINE_PIN")
            CardHolderAuthenticationMethod.ElectronicSignatureAnalysis -> JsonPrimitive("ELECTRONIC_SIGNATURE_ANALYSIS")
            CardHolderAuthenticationMethod.ManualSignature -> JsonPrimitive("MANUAL_SIGNATURE")
            CardHolderAuthenticationMethod.ManualOther -> JsonPrimitive("MANUAL_OTHER")
            CardHolderAuthenticationMethod.Unknown -> JsonPrimitive("UNKNOWN")
            CardHolderAuthenticationMethod.SystematicOther -> JsonPrimitive("SYSTEMATIC_OTHER")
            CardHolderAuthenticationMethod.ETicketEnvAmex -> JsonPrimitive("E_TICKET_ENV_AMEX")
            else -> JsonPrimitive("")
        }

    companion object
}
