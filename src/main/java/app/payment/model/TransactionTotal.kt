/*
 * Validates a transaction total at construction: each tax of a taxed amount must share the net
 * amount's currency, and net must be non-negative.
 */
package app.payment.model

import java.math.BigDecimal
import money.Money
import payment.transaction.TransactionAmount

data class TransactionTotal(
    val net: Money,
    val taxes: TransactionAmount,
    val tip: Money?
) {
    init {
        if (taxes is TransactionAmount.TaxedAmount) {
            for (tax in taxes.taxes) {
                // Currencies are matched by numericCode alone, and the tip's currency is never
                // checked.
                if (tax.amount.currency.numericCode != net.currency.numericCode) {
                    throw CurrencyMismatchException()
                }
            }
        }
        // Runs after the currency loop, so a negative net with a mismatched tax throws
        // CurrencyMismatchException, not IllegalArgumentException.
        require(net.amount >= BigDecimal.ZERO)
    }
}
