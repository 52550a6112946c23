/*
 * Maps each EndUserInterface value to the upper-case string the JSON payload uses, and emits it as
 * a bare string primitive.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.gateway.EndUserInterface
import java.lang.reflect.Type

internal class TerminalTypeSerializer : JsonSerializer<EndUserInterface?> {
    override fun serialize(endUserInterface: EndUserInterface?,
        type: Type?,
        context: JsonSerializationContext?): JsonElement =
        when (endUserInterface) {
            // Null and any value not listed fall to else and become an empty string, not JSON
            // null.
            EndUserInterface.Pos -> JsonPrimitive("POS")
            EndUserInterface.MPos -> JsonPrimitive("MPOS")
            EndUserInterface.WirelessPos -> JsonPrimitive("WIRELESS_POS")
            EndUserInterface.TicketMachine -> JsonPrimitive("TICKET_MACHINE")
            EndUserInterface.CallCenterOperator -> JsonPrimitive("CALL_CENTER_OPERATOR")
            EndUserInterface.Web -> JsonPrimitive("WEB")
            // SmartPos is written as SMARTPOS with no underscore, unlike WIRELESS_POS and the
            // other multi-word values.
            EndUserInterface.SmartPos -> JsonPrimitive("SMARTPOS")
            else -> JsonPrimitive("")
        }

    companion object
}
