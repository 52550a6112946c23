/*
 * Groups a net amount, tax breakdown and optional tip; construction fails unless net is positive.
 */
package sdk.payment

import java.math.BigDecimal

class Amounts(
    val net: Money,
    val taxes: AmountBreakdown,
    val tip: Money?,
) {
    init {
        require(net.amount > BigDecimal.ZERO)
    }
}
