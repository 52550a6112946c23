/*
 * Maps a brand name to a CardBrand2 network, and maps a network back to a canonical brand name.
 */
package app.card

import java.io.Serializable

data class CardBrand(val brand: String) : Serializable {

    /**
     * The match ignores case, so "visa" gives VISA. Only "MASTER" maps to MASTERCARD, and
     * "MASTERCARD" itself gives UNKNOWN.
     */
    val type: CardBrand2 = when (brand.uppercase()) {
        "MASTER" -> CardBrand2.MASTERCARD
        "AMEX" -> CardBrand2.AMEX
        "VISA" -> CardBrand2.VISA
        "DISCOVER" -> CardBrand2.DISCOVER
        "MAESTRO" -> CardBrand2.MAESTRO
        else -> CardBrand2.UNKNOWN
    }

    companion object {

        /**
         * Both null and UNKNOWN give null. A round trip makes the name upper case, so "amex" comes
         * back as "AMEX".
         */
        fun fromNetwork(network: CardBrand2?): CardBrand? {
            return when (network) {
                CardBrand2.VISA -> CardBrand("VISA")
                null,
                CardBrand2.UNKNOWN -> null
                CardBrand2.MASTERCARD -> CardBrand("MASTER")
                CardBrand2.MAESTRO -> CardBrand("MAESTRO")
                CardBrand2.AMEX -> CardBrand("AMEX")
                CardBrand2.DISCOVER -> CardBrand("DISCOVER")
            }
        }
    }
}
