/*
 * Reduces a ReaderType to the device family string the JSON payload uses, with several reader
 * models sharing one value.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.gateway.ReaderType
import payment.gateway.ReaderType.AlbeLor
import payment.gateway.ReaderType.Phone
import payment.gateway.ReaderType.QposBt
import payment.gateway.ReaderType.QposCute
import payment.gateway.ReaderType.QposMini
import payment.gateway.ReaderType.SelderixSmartPos
import java.lang.reflect.Type

internal class PosDeviceTypeSerializer : JsonSerializer<ReaderType> {
    override fun serialize(readerType: ReaderType?,
        type: Type?,
        context: JsonSerializationContext?): JsonElement =
        when (readerType) {
            // All three QPOS variants map to QPOS_BT, so in the output a QposMini or QposCute
            // can't be told apart from a QposBt.
            QposBt, QposMini, QposCute -> JsonPrimitive("QPOS_BT")
            AlbeLor -> JsonPrimitive("MAGIC")
            SelderixSmartPos -> JsonPrimitive("SELDERIX")
            // Null and any ReaderType not listed fall to else and yield an empty string.
            Phone -> JsonPrimitive("PHONE")
            else -> JsonPrimitive("")
        }

    companion object
}
