/*
 * Writes an Address as a flat JSON object whose keys match those AddressDeserializer reads. The
 * two address lines go through the addString helper, and the other four fields go through Gson's
 * addProperty.
 */
package app.serialization.gson

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import telmetec.addString
import payment.gateway.Address
import java.lang.reflect.Type

internal class AddressSerializer : JsonSerializer<Address> {
    override fun serialize(address: Address?, type: Type?, context: JsonSerializationContext?): JsonElement {
        val jsonObject = JsonObject()

        // A null Address produces an empty object {} rather than JSON null.
        address?.let {
            jsonObject.addString("addressLine1", it.addressLine1)
            jsonObject.addString("addressLine2", it.addressLine2)
            jsonObject.addProperty("city", it.city)
            jsonObject.addProperty("countryCode", it.countryCode)
            jsonObject.addProperty("postalCode", it.postalCode)
            jsonObject.addProperty("state", it.state)
        }

        return jsonObject
    }
}
