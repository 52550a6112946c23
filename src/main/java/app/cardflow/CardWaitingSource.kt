/*
 * Contract for a step that reports readiness and exposes transaction state updates and a
 * card-waiting operation stream.
 */
package app.cardflow

import androidx.lifecycle.LiveData
import app.status.Readiness
import app.transaction4.TransactionState
import operation.Operation

interface CardWaitingSource : Readiness {
    val state: LiveData<TransactionState>
    val cardFlow: LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>
}
