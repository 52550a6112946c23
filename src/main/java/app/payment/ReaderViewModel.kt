package app.payment

import androidx.lifecycle.LiveData
import app.status.Readiness
import app.transaction4.TransactionState
import operation.Operation

public interface ReaderViewModel: Readiness {
    /**
     * Narrows the status inherited from Readiness to reader states and a Confirmation.
     */
    override val status: LiveData<Operation<ReaderState, Confirmation>>
    public val events: LiveData<TransactionState.CardDataTransactionState>


}
