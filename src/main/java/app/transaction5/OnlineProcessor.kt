package app.transaction5

import androidx.lifecycle.LiveData
import app.status.Readiness
import app.transaction2.CardTransactionConfirmation
import operation.Operation

interface OnlineProcessor: Readiness {
    /**
     * Emits either a TransactionOutcome or an GarviTraCompleted; which side means failure
     * depends on Operation's definition.
     */
    val result: LiveData<Operation<TransactionOutcome, GarviTraCompleted>>
    val confirmation: CardTransactionConfirmation
}
