/*
 * Writes a Device as an object with model, batteryCharge and serial; a null device gives an empty
 * object.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import telmetec.addNumber
import payment.gateway.Device
import java.lang.reflect.Type

internal class DeviceSerializer : JsonSerializer<Device> {
    override fun serialize(device: Device?, type: Type?, context: JsonSerializationContext?): JsonElement {
        val json = JsonObject()

        device?.run {
            // The model goes through the context so its registered serializer can shape it; with a
            // null context the model is stored as JSON null.
            json.add("model", context?.serialize(model))
            json.addNumber("batteryCharge", batteryCharge)
            json.addProperty("serial", serial)
        }

        return json
    }

    companion object
}
