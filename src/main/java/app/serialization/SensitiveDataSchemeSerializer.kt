/*
 * Builds the JSON object for one data scheme. Each scheme carries "encryptedData". A keyed scheme
 * adds "ksn", and a plain scheme adds a nested "key" object, while an encrypted scheme adds
 * nothing more.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import telmetec.addString
import payment.gateway.DataScheme
import payment.gateway.DataScheme.EncryptedDataScheme
import payment.gateway.DataScheme.KeyedDataScheme
import payment.gateway.DataScheme.PlainDataScheme
import java.lang.reflect.Type

internal class SensitiveDataSchemeSerializer : JsonSerializer<DataScheme> {

    override fun serialize(
        sensitiveDataScheme: DataScheme,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val dataSchemeElement = JsonObject()
        dataSchemeElement.addProperty("encryptedData", sensitiveDataScheme.encryptedData)

        // KeyedDataScheme writes its label, not a separate field, as "ksn", through the addString
        // helper.
        when (sensitiveDataScheme) {
            is KeyedDataScheme ->
                dataSchemeElement.addString("ksn", sensitiveDataScheme.label)

            is PlainDataScheme -> {
                // The nested key pairs keyLabel as "id" with maskedData as "encryptedValue",
                // giving {"key":{"id":…,"encryptedValue":…}} beside encryptedData.
                val keyElement = JsonObject()
                keyElement.addProperty("id", sensitiveDataScheme.keyLabel)
                keyElement.addProperty("encryptedValue", sensitiveDataScheme.maskedData)
                dataSchemeElement.add("key", keyElement)
            }

            is EncryptedDataScheme -> {
                // no properties except for "encryptedData"
            }
        }

        // When SensitiveDataItemSerializer reaches this through its context, it sets encryptedData
        // on the result again.
        return dataSchemeElement
    }
}
