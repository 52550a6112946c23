package transactions

import app.config.SessionManager
import app.mapping.createDeviceSession
import app.mapping.mapReaderEvent
import app.mapping.mapWrappedTransactionData
import app.transaction4.CardTransactionController
import callbacks.TransactionListener
import either.Either
import payment.PaymentTransactionManager
import sdk.payment.TransactionData

/**
 * Creates transactions on the engine and reports them to a [TransactionListener] in the façade's
 * terms.
 */
object TransactionManager {
    fun createTransaction(transactionData: TransactionData, listener: TransactionListener) {
        // A failure is reported with its message only; a success is followed for its states.
        PaymentTransactionManager.processTransaction(transactionData.mapWrappedTransactionData()) { result ->
            when (result) {
                is Either.Failure -> listener.onTransactionCreated(TransactionResult.Failure(result.left.message))
                is Either.Success -> follow(result.right, listener)
            }
        }
    }

    /**
     * The creation is reported before the first state, so the listener knows the transaction
     * when its states arrive.
     */
    private fun follow(controller: CardTransactionController, listener: TransactionListener) {
        listener.onTransactionCreated(TransactionResult.Success(ActiveTransaction(controller)))
        // Each followed transaction gets a new session, whose terminal and logger providers map
        // every state.
        val session = SessionManager.createSession()
        // observeForever must run on the main thread and is never removed here, so the listener
        // stays attached as long as the controller's LiveData lives.
        controller.state.observeForever { state ->
            listener.onStateChanged(state.createDeviceSession(session.terminalProvider, session.loggerProvider))
        }
        // Null outcomes are skipped; only non-null ones reach onDeviceLinkChanged.
        controller.outcome.observeForever { status ->
            status?.let { listener.onDeviceLinkChanged(it.mapReaderEvent()) }
        }
    }
}
