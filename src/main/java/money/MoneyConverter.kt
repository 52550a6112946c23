package money

/**
 * Turns an amount into the text that a card reader takes.
 */
interface MoneyConverter {
    /**
     * Text bound for AlbeLorHardware.setAmount must be digits in minor units.
     */
    fun format(money: Money): String
}
