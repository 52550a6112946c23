/*
 * Wraps the SDK TransactionType as the only data a transaction carries here.
 */
package payment.transaction

import sdk.payment.TransactionType

data class TransactionData(val type: TransactionType)
