/*
 * Settings for one card read that compare by value; timeout, read modes and totals must be given,
 * and the rest have defaults.
 */
package pos.reader

import sdk.payment.Amounts
import sdk.payment.CvmKey as BinRange

data class SDKReadConfig(
    val timeoutInMillis: Long,
    val readModes: Set<CardReadMode>,
    val cardInsertionStatus: CardInsertionStatus = CardInsertionStatus.NotInserted,
    val transactionTotals: Amounts,
    val binListToForcePin: List<BinRange> = emptyList(),
)
