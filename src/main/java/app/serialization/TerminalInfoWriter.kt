/*
 * Fills a caller-owned JSON object with terminal details from a Context2, passing nested values to
 * the Gson context so the serializers registered there shape them.
 */
package app.serialization

import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import telmetec.addElement
import payment.gateway.Context2
import payment.gateway.GwContext.CardHolderAuthenticationEntity

internal class TerminalInfoWriter {
    fun writeTerminalInfo(src: Context2, json: JsonObject, context: JsonSerializationContext) {
        with(json) {
            add("cardHolderAuthenticationMethod",
                context.serialize(src.cardHolderAuthenticationMethod))
            add("endUserInterface", context.serialize(src.endUserInterface))
            // reader takes the device's model, which also appears inside device; when device is
            // null, the context is asked to serialize null here.
            addElement("reader", context.serialize(src.device?.model))
            addElement("device", context.serialize(src.device))
            addElement("terminalCapabilities", context.serialize(src.terminalCapabilities))

            // The authentication entity key is added only when the entity is non-null.
            src.cardHolderAuthenticationEntity?.run {
                when (this) {
                    CardHolderAuthenticationEntity.ByMerchant -> addProperty("cardHolderAuthenticationEntity", "BY_MERCHANT")
                    CardHolderAuthenticationEntity.Emv -> addProperty("cardHolderAuthenticationEntity", "EMV")
                }
            }
        }

    }

    companion object
}
