package app.payment

import androidx.lifecycle.LiveData
import app.status.Readiness
import app.transaction4.TransactionState
import operation.Operation

public interface ReaderViewModel: Readiness {
    /**
     * The reader states, then the Confirmation for the online step.
     */
    val status: LiveData<Operation<ReaderState, Confirmation>>
    public val events: LiveData<TransactionState.CardDataTransactionState>


}
