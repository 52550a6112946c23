/*
 * Gives an amount either as listed taxes or as one total.
 */
package sdk.payment

sealed class AmountBreakdown {
    class TaxList: AmountBreakdown() {
        lateinit var taxes: List<Tax>
    }

    class TotalAmount(val total: Money) : AmountBreakdown()
}
