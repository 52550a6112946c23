/*
 * Builds the JSON for one sensitive data item: a "type" tag taken from its label, plus one object
 * for its scheme, placed under a key that depends on the scheme's subtype.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.gateway.DataScheme
import payment.gateway.SensitiveDataItem
import payment.gateway.GwSensitiveDataItem.SensitiveDataLabel
import java.lang.reflect.Type

internal class SensitiveDataItemSerializer : JsonSerializer<SensitiveDataItem> {

    override fun serialize(
        sensitiveDataItem: SensitiveDataItem,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {

        val sensitiveDataItemJson = JsonObject()
        // Each label value maps to its own type string, so PINBLOCK gives "type":"PINBLOCK".
        when (sensitiveDataItem.label) {
            SensitiveDataLabel.CARD_DATA -> sensitiveDataItemJson.addProperty("type", "CARD_DATA")
            SensitiveDataLabel.PINBLOCK -> sensitiveDataItemJson.addProperty("type", "PINBLOCK")
        }

        // Delegates to the Gson context, so how the scheme is shaped depends on what that context
        // uses for its type; asJsonObject throws if the result is not an object.
        val dataSchemeJson = context.serialize(sensitiveDataItem.scheme).asJsonObject
        // Sets encryptedData again after delegation, so the field appears whatever the delegated
        // output held.
        dataSchemeJson.addProperty("encryptedData", sensitiveDataItem.scheme.encryptedData)

        // The subtype, not the label, picks the key, so a CARD_DATA item with a KeyedDataScheme
        // lands under "dukpt".
        when (sensitiveDataItem.scheme) {
            is DataScheme.KeyedDataScheme -> sensitiveDataItemJson.add("dukpt", dataSchemeJson)

            is DataScheme.PlainDataScheme -> sensitiveDataItemJson.add("rsaAes", dataSchemeJson)

            is DataScheme.EncryptedDataScheme -> sensitiveDataItemJson.add("tdes", dataSchemeJson)
        }

        return sensitiveDataItemJson
    }
}
