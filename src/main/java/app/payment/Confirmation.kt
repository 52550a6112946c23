/*
 * Bundles the results of a card transaction's online step: its confirmation, the reader used, that
 * reader's online result, reader details and the total.
 */
package app.payment

import app.payment.model.TransactionTotal
import app.reader.info.ReaderInfo
import app.state.ReaderState.OnlineResultState
import app.transaction2.CardTransactionConfirmation
import reader.ConfigurableReader

data class Confirmation(
    val confirmation: CardTransactionConfirmation,
    val configurableReader: ConfigurableReader,
    val readerResult: OnlineResultState,
    val readerInfo: ReaderInfo,
    val transactionTotal: TransactionTotal
)
