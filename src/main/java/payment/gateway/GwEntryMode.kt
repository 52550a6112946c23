package payment.gateway

/**
 * A null contactless value is distinct from false and means it was not reported.
 */
data class GwEntryMode(
        val cardDataSource: CardDataSource,
        val contactless: Boolean?
) {
    enum class CardDataSource {
        Chip,
        MagneticStripe,
        Keyed,
        Token
    }
}

/** The name the gateway client's users write for GwEntryMode. */
typealias EntryMode = GwEntryMode
