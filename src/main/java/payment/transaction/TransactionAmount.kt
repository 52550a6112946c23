/*
 * Models a transaction amount either as a given total or as a list of taxes whose sum is the
 * total. Both forms expose it through one amount property.
 */
package payment.transaction

import java.math.BigDecimal
import money.Money

sealed class TransactionAmount {
    data class Total(val total: Money): TransactionAmount()
    data class TaxedAmount(val taxes: List<Tax>): TransactionAmount() {
        /**
         * Computed once at construction. With an empty list, first() throws, so such a TaxedAmount
         * cannot be built. For example, taxes of 1.50 and 0.25 give 1.75.
         */
        val total = computeTotal(taxes)

        // Sums the tax amounts, using the currency of the first tax
        fun computeTotal(taxes: List<Tax>): Money {
            val taxesTotal: BigDecimal = taxes.sumOf { it.amount.amount }
            return Money(taxesTotal, taxes.first().amount.currency)
        }

        override fun toString(): String {
            return taxes.joinToString()
        }
    }

    val amount: Money
        get() = when (this) {
            is Total -> total
            is TaxedAmount -> total
        }
}
