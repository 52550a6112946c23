package app.payments.transaction

/**
 * Turns a card number into the form that may be shown and logged.
 */
interface AppNameResolver {
    /**
     * The card number may be null, and the result may be null too.
     */
    fun mask(pan: String?): String?
}
