package transactions

import app.transaction4.CardTransactionController

/**
 * A transaction in progress, as the façade hands it out.
 */
class ActiveTransaction(private val controller: CardTransactionController) {
    /**
     * @throws app.payments.errors.AbortException if the transaction cannot be aborted.
     */
    fun abort() {
        // Any exception from the controller reaches the caller unchanged.
        controller.abort()
    }
}
