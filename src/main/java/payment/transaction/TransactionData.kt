package payment.transaction

import transactiontype.TransactionType

/**
 * Holds only the transaction type for now.
 */
data class TransactionData(val type: TransactionType)
