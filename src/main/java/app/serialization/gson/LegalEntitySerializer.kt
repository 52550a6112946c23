/*
 * Writes a LegalEntity as JSON using the keys LegalEntityDeserializer reads. The nested address
 * and intermediary are passed to Gson's serialization context, and establishmentType is turned
 * into its wire string by serializeEstablishmentType.
 */
package app.serialization.gson

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import telmetec.addElement
import telmetec.addString
import payment.gateway.LegalEntity
import payment.gateway.GwEstablishment.EstablishmentType
import java.lang.reflect.Type

internal class LegalEntitySerializer : JsonSerializer<LegalEntity> {
    /**
     * The when has no else branch, so adding an EstablishmentType value breaks compilation here
     * until it gets a wire string. The deserializer's when must then accept that same string.
     */
    fun serializeEstablishmentType(type: EstablishmentType): JsonElement {
        return when (type) {
            EstablishmentType.EndMerchant -> JsonPrimitive("END_MERCHANT")
            EstablishmentType.Intermediary -> JsonPrimitive("INTERMEDIARY")
        }
    }

    override fun serialize(
        legalEntity: LegalEntity?,
        type: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        val jsonObject = JsonObject()

        // A null entity yields an empty object. When context is null, null is passed to addElement
        // for both address and intermediary.
        legalEntity?.let {
            jsonObject.addElement("address", context?.serialize(it.address))
            jsonObject.addString("businessCategoryCode", it.businessCategoryCode)
            jsonObject.addString("docNumber", it.docNumber)
            jsonObject.addString("docType", it.docType)
            jsonObject.addString("email", it.email)
            jsonObject.addProperty("legalName", it.legalName)
            jsonObject.addString("phoneNumber", it.phoneNumber)
            jsonObject.addString("tradeName", it.tradeName)
            jsonObject.add("establishmentType", serializeEstablishmentType(it.establishmentType))
            jsonObject.addElement("intermediary", context?.serialize(it.intermediary))
        }

        return jsonObject
    }
}
