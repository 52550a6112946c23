package reader.config

import androidx.lifecycle.LiveData
import app.emv.config.TerminalConfig
import app.payments.transaction.Reader
import app.payments.transaction.TransactionRequest
import app.state.ReaderState
import operation.Operation
import reader.error.ReaderError

/**
 * A reader together with the terminal configuration it is to be prepared with; what the
 * transaction steps pass from one to the next.
 */
data class ConfigurableReader(
    val reader: Reader,
    val config: TerminalConfig,
) {
    /**
     * A body property, so equality and copy use only reader and config, and each copy builds its
     * own CardSource.
     */
    val cardSource: CardSource = CardSource()

    /**
     * Inner, so it reads the reader of the pair that made it.
     */
    inner class CardSource {
        /**
         * Waits for a card and runs it through the reader until the card must go online or an EMV
         * application must be chosen.
         */
        fun emvFlow(request: TransactionRequest): LiveData<Operation<ReaderError, ReaderState>> =
            reader.startWaitingCard(request)
    }
}
