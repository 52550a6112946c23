/*
 * Reads a Merchant from JSON, where merchantId and merchantType are required and merchantName,
 * fiid and logicalNetwork are optional strings. merchantType is turned from its wire string into
 * MerchantType using the same two spellings MerchantSerializer writes.
 */
package app.serialization.gson

import app.network.getStringOrDefault
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import telmetec.getRequiredString
import payment.gateway.Merchant
import payment.gateway.GwMerchant.MerchantType
import java.lang.reflect.Type

internal class MerchantDeserializer : JsonDeserializer<Merchant> {
    override fun deserialize(
        json: JsonElement,
        type: Type?,
        context: JsonDeserializationContext?
    ): Merchant {
        val jsonObject = json.asJsonObject

        // The JSON key is merchantId, while the Merchant property it fills is id.
        val merchantId = jsonObject.getRequiredString("merchantId", "Missing ID")
        val name = jsonObject.getStringOrDefault("merchantName")
        // The match is exact: "SELLER" gives Seller, but "Seller" or an unknown value such as
        // "PLATFORM" throws JsonParseException with the same message given to the required read.
        val type = when (jsonObject.getRequiredString(
            "merchantType", "Invalid Merchant Type. The valid types are: AGGREGATOR and SELLER"
        )) {
            "AGGREGATOR" -> MerchantType.Aggregator
            "SELLER" -> MerchantType.Seller
            else -> throw JsonParseException("Invalid Merchant Type. The valid types are: AGGREGATOR and SELLER")
        }
        val fiid = jsonObject.getStringOrDefault("fiid")
        val logicalNetwork = jsonObject.getStringOrDefault("logicalNetwork")

        return Merchant(
            id = merchantId,
            type = type,
            name = name,
            fiid = fiid,
            logicalNetwork = logicalNetwork
        )
    }
}
