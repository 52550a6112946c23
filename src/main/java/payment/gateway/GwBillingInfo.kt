package payment.gateway

import java.math.BigDecimal
import payment.transaction.TransactionAmount

/**
 * amounts may be null as well as empty; readers must handle both.
 */
data class GwBillingInfo(
    val currencyCode: String,
    val net: BigDecimal,
    val taxes: TransactionAmount,
    val amounts: List<Amount>?
)

/** The name the gateway client's users write for GwBillingInfo. */
typealias BillingInfo = GwBillingInfo
