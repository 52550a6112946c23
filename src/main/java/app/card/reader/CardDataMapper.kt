/*
 * Builds a TerminalInfo from five map entries; a missing or non-string value makes the cast throw.
 */
package app.card.reader

object CardDataMapper {

    fun toCardData(bundle: Map<String, Any?>) = TerminalInfo(
        bundle["PAN"] as String,
        bundle["TRACK1"] as String,
        bundle["TRACK2"] as String,
        bundle["EXPIRED_DATE"] as String,
        bundle["SERVICE_CODE"] as String
    )

}
