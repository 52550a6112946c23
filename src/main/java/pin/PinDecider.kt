package pin

import app.card.Bin
import money.Money
import readmode.ReadMode

/**
 * Decides whether a card read asks for a PIN, from the card's BIN, the amount and the read mode.
 */
interface PinDecider {
    /**
     * A true result means the cardholder is asked for a PIN.
     */
    fun decide(bin: Bin, amount: Money, readMode: ReadMode): Boolean
}
