/*
 * Labelled monetary amounts held as BigDecimal; Tip fixes its label to "tip" and leaves note null.
 */
package payment.gateway

import java.math.BigDecimal

sealed class Amount(val amount: BigDecimal,
                    val label: String,
                    val note: String? = null) {
    companion object

    class Tip(amount: BigDecimal) : Amount(amount, "tip")
}
