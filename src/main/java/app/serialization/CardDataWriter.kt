/*
 * Adds a card's expiry date, its plain TLV data encoded to text, and its serialized sensitive data
 * to a JSON object that the caller owns.
 */
package app.serialization

import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import emv.tlv.TlvCodec
import telmetec.addElement
import telmetec.addString
import payment.gateway.CardInfo

internal class CardDataWriter {
    fun writeCardData(src: CardInfo, json: JsonObject, context: JsonSerializationContext) {
        with(json) {
            addString("expirationDate", src.expirationDate)

            // The key is written only when plainTlvData is non-null and its encoding is neither
            // null nor empty.
            src.plainTlvData?.run {
                val encoded = with(TlvCodec) { encode() }
                if (encoded?.isNotEmpty() == true) {
                    addProperty("plainTlvData", encoded)
                }
            }

            addElement("sensitiveData", context.serialize(src.sensitiveData))
        }

    }

    companion object
}
