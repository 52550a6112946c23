package app.card

/**
 * The card network.
 */
enum class CardBrand2 {
    VISA,
    MASTERCARD,
    MAESTRO,
    AMEX,
    DISCOVER,
    /**
     * The fallback for a network outside this list.
     */
    UNKNOWN
}
