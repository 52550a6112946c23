/*
 * Adds an entry mode's card data source and its contactless flag to a JSON object that the caller
 * owns.
 */
package app.serialization

import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import telmetec.addBoolean
import payment.gateway.GwEntryMode as EntryMode

internal class CardDataSourceWriter {
    /**
     * Writes into the json passed in instead of returning a new object, so the caller's other
     * fields stay and any same-named key is replaced.
     */
    fun writeCardDataSource(src: EntryMode, json: JsonObject, context: JsonSerializationContext) {
        when (src.cardDataSource) {
            EntryMode.CardDataSource.Chip -> json.addProperty("cardDataSource", "CHIP")
            EntryMode.CardDataSource.MagneticStripe -> json.addProperty("cardDataSource", "MAGNETIC_STRIPE")
            EntryMode.CardDataSource.Keyed -> json.addProperty("cardDataSource", "KEYED")
            EntryMode.CardDataSource.Token -> json.addProperty("cardDataSource", "TOKEN")
        }
        json.addBoolean("contactless", src.contactless)
    }

    companion object
}
