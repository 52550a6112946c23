package card

/**
 * Whether the card is used as credit or debit; sent by name in the confirmation.
 */
enum class CardType {
    /**
     * Sent by name, so renaming a constant changes what the confirmation carries.
     */
    CREDIT,
    DEBIT
}
