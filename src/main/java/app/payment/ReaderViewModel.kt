package app.payment

import androidx.lifecycle.x_2
import app.status.Readiness
import app.transaction4.TransactionState
import operation.Operation

public interface ReaderViewModel: Readiness {
    /**
     * Narrows the status inherited from Readiness to reader states and a Confirmation.
     */
    override val status: x_2<Operation<ReaderState, Confirmation>>
    public val events: x_2<TransactionState.CardDataTransactionState>


}
