/*
 * Builds a LegalEntity from JSON, reading legalName and establishmentType as required strings and
 * every other scalar as an optional string. The nested address and intermediary objects are handed
 * to Gson's deserialization context, which runs whatever adapters Gson holds for Address and
 * LegalEntity. The establishment strings accepted here are the ones LegalEntitySerializer writes,
 * which keeps a round trip through both stable.
 */
package app.serialization.gson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import telmetec.getJsonObject as getOptionalJsonObject
import telmetec.getString as getOptionalString
import telmetec.getRequiredString
import payment.gateway.Address
import payment.gateway.LegalEntity
import payment.gateway.GwEstablishment.EstablishmentType
import java.lang.reflect.Type

internal class LegalEntityDeserializer : JsonDeserializer<LegalEntity> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): LegalEntity {
        val jsonObject = json.asJsonObject
        // When the address key is absent, the result is null and no Address adapter runs.
        val address = jsonObject.getOptionalJsonObject("address")?.let { jsonObj ->
            context.deserialize<Address>(jsonObj, Address::class.java)
        }
        val businessCategoryCode =
            jsonObject.getOptionalString("businessCategoryCode")
        val docNumber = jsonObject.getOptionalString("docNumber")
        val docType = jsonObject.getOptionalString("docType")
        val email = jsonObject.getOptionalString("email")
        val legalName = jsonObject.getRequiredString("legalName", "Missing legal name")
        val phoneNumber = jsonObject.getOptionalString("phoneNumber")
        val tradeName = jsonObject.getOptionalString("tradeName")
        // Matching is exact and case-sensitive. "INTERMEDIARY" maps to Intermediary, while
        // "intermediary" or "SUB_MERCHANT" falls to the else branch and throws JsonParseException,
        // with the same text given to the required read.
        val establishmentType = when (jsonObject.getRequiredString(
            "establishmentType", "Invalid Establishment Type. The valid types are: END_MERCHANT and INTERMEDIARY"
        )) {
            "END_MERCHANT" -> EstablishmentType.EndMerchant
            "INTERMEDIARY" -> EstablishmentType.Intermediary
            else -> throw JsonParseException("Invalid Establishment Type. The valid types are: END_MERCHANT and INTERMEDIARY")
        }

        // An intermediary is itself a LegalEntity, so the context call can re-enter this
        // deserializer. The nesting stops at the first level that has no intermediary key.
        val intermediary = jsonObject.getOptionalJsonObject("intermediary")?.let { jsonObj ->
            context.deserialize<LegalEntity?>(jsonObj, LegalEntity::class.java)
        }

        return LegalEntity(
            address = address,
            businessCategoryCode = businessCategoryCode,
            docNumber = docNumber,
            docType = docType,
            email = email,
            legalName = legalName,
            phoneNumber = phoneNumber,
            tradeName = tradeName,
            establishmentType = establishmentType,
            intermediary = intermediary
        )
    }
}
