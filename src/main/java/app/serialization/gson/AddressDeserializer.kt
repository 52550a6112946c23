/*
 * Turns a JSON object into an Address for Gson. The two address lines are read as optional
 * strings. City, countryCode, postalCode and state are read through a required-string helper, and
 * each is given its own message. The keys match those AddressSerializer writes, so the two files
 * must change together.
 */
package app.serialization.gson

import app.network.getStringOrDefault
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import telmetec.getRequiredString
import payment.gateway.Address
import java.lang.reflect.Type

internal class AddressDeserializer : JsonDeserializer<Address> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Address {
        // Gson's asJsonObject throws IllegalStateException when the element is an array, a
        // primitive or JSON null, so a non-object value never reaches the field reads below.
        val jsonObject = json.asJsonObject
        val addressLine1 = jsonObject.getStringOrDefault("addressLine1")
        val addressLine2 = jsonObject.getStringOrDefault("addressLine2")
        val city = jsonObject.getRequiredString("city", "Missing city")
        val countryCode = jsonObject.getRequiredString("countryCode", "Missing country code")
        val postalCode = jsonObject.getRequiredString("postalCode", "Missing postal code")
        val state = jsonObject.getRequiredString("state", "Missing state code")

        return Address(
            addressLine1 = addressLine1,
            addressLine2 = addressLine2,
            city = city,
            countryCode = countryCode,
            postalCode = postalCode,
            state = state
        )
    }
}
