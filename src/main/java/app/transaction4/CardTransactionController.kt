package app.transaction4

import androidx.lifecycle.LiveData
import app.payments.errors.AbortException
import app.payments.transaction.ReaderStatus

interface CardTransactionController {
    /**
     * Provider for the current transaction state.
     */
    val state: LiveData<TransactionState>

    /**
     * Null until the reader reports a final status.
     */
    val outcome: LiveData<ReaderStatus?>

    /**
     * Aborts the current transaction, if applicable.
     *
     * @throws AbortException if the abort operation fails.
     */
    @Throws(AbortException::class)
    fun abort()
}
