/*
 * Holds a BigDecimal amount in a Currency and rejects amounts with more decimal places than the
 * currency's exponent allows. Equality compares the currency and the numeric value of the amount,
 * so 1.0 and 1.00 in the same currency are equal.
 */
package money

import java.io.Serializable
import java.math.BigDecimal

class Money(
    val amount: BigDecimal,
    val currency: Currency
): Serializable {
    /**
     * compareTo ignores scale, so 0.00 counts as zero.
     */
    val isZero: Boolean = amount.compareTo(BigDecimal.ZERO) == 0

    init {
        // For TWO, amounts of 5, 5.0 and 5.05 pass and 5.005 fails. For ZERO, 5 passes but 5.0
        // fails, because its scale is 1.
        require((currency.exponent == Currency.Exponent.ZERO && amount.scale() == 0)
                || (currency.exponent == Currency.Exponent.TWO && amount.scale() <= 2)) {
            "Invalid Amount. Expected ${currency.exponent.name} decimal values (or less) and was ${amount.scale()}"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val otherMoney: Money = other as Money

        if (currency != otherMoney.currency) return false
        if (amount.compareTo(otherMoney.amount) != 0) return false

        return true
    }

    // Trailing zeros are stripped so that amounts equal by compareTo (1.0 and 1.00) hash alike.
    override fun hashCode(): Int = 31 * currency.hashCode() + amount.stripTrailingZeros().hashCode()

    override fun toString(): String {
        return "${currency.isoCode.alphabetic} ${amount}"
    }

    companion object {

    }
}
