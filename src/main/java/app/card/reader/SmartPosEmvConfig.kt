/*
 * Groups the transaction type, the transaction request and the read mode into one immutable value.
 */
package app.card.reader

import app.payments.transaction.TransactionRequest
import app.transaction.types.TransactionType
import readmode.ReadMode

data class SmartPosEmvConfig(
    val transactionType: TransactionType,
    val transactionRequest: TransactionRequest,
    val mode: ReadMode
)
