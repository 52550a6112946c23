/*
 * Pairs a reversal's acknowledgement operation with the reader error type that triggered the
 * reversal.
 */
package garvitra

import operation.Operation
import payment.transaction.TransactionAckError
import reader.error.ReaderErrorType

data class ReverseResult(
    val transactionAckOperation: Operation<TransactionAckError, Unit>,
    val readerErrorType: ReaderErrorType
)
