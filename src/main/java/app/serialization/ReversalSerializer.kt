/*
 * Builds the JSON for a Reversal by adding its reference numbers, reason code and optional
 * reversal data onto the object src already carries, then returns that same object.
 */
package app.serialization

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import payment.gateway.Reversal
import payment.gateway.GwReversal.ReversalReason.ChipDecline
import payment.gateway.GwReversal.ReversalReason.InvalidResponse
import payment.gateway.GwReversal.ReversalReason.ProcessorTimeout
import payment.gateway.GwReversal.ReversalReason.Timeout
import java.lang.reflect.Type

internal class ReversalSerializer : JsonSerializer<Reversal> {
    override fun serialize(src: Reversal, type: Type?, context: JsonSerializationContext?): JsonElement {
        // No new object is made, so src.json keeps these keys after the call, and any key already
        // in it with the same name is replaced.
        val json = src.json

        with(json) {
            addProperty("refNumber", src.refNumber)
            addProperty("parentRefNumber", src.parentRefNumber)

            when (src.reason) {
                Timeout -> addProperty("reason", "TIMEOUT")
                ChipDecline -> addProperty("reason", "CHIP_DECLINE")
                InvalidResponse -> addProperty("reason", "INVALID_RESPONSE")
                ProcessorTimeout -> addProperty("reason", "PROCESSOR_TIMEOUT")
            }

            // reversalData is serialized through the context only when it is non-null; with a null
            // context, add stores JSON null.
            src.reversalData?.run {
                add("reversalData", context?.serialize(this))
            }
        }

        return json
    }

    companion object
}
