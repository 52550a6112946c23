package app.reader.request

import app.payment.model.TransactionTotal
import app.transaction2.CardTransactionConfirmation
import org.joda.time.DateTime
import transactiontype.TransactionType

/**
 * What the gateway needs of a transaction whose card was read: the host's confirmation, the
 * totals, the reader's date and the kind of transaction.
 */
data class ReaderRequest(
    val transaction: CardTransactionConfirmation,
    val total: TransactionTotal,
    val date: DateTime,
    val type: TransactionType,
)
