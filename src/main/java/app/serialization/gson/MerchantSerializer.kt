/*
 * Writes a Merchant as a JSON object with merchantType set to "AGGREGATOR" or "SELLER". merchantId
 * is included for any non-null merchant, and merchantName, fiid and logicalNetwork are added only
 * when non-null, which matches the optional reads in MerchantDeserializer.
 */
package app.serialization.gson

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.gateway.Merchant
import payment.gateway.GwMerchant.MerchantType
import java.lang.reflect.Type

internal class MerchantSerializer : JsonSerializer<Merchant> {

    override fun serialize(
        merchant: Merchant?,
        type: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val jsonObject = JsonObject()

        // A null merchant returns an empty {} that has none of the keys.
        merchant?.let { merch ->

            when (merch.type) {
                MerchantType.Aggregator -> jsonObject.addProperty("merchantType", "AGGREGATOR")
                MerchantType.Seller -> jsonObject.addProperty("merchantType", "SELLER")
            }

            jsonObject.addProperty("merchantId", merch.id)

            // Null optional fields are left out instead of being written as JSON null, so the
            // deserializer sees a missing key.
            merch.name?.let {
                jsonObject.addProperty("merchantName", it)
            }

            merch.fiid?.let {
                jsonObject.addProperty("fiid", it)
            }

            merch.logicalNetwork?.let {
                jsonObject.addProperty("logicalNetwork", it)
            }
        }

        return jsonObject
    }
}
