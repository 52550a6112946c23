/*
 * Stands for a reader with no connection, and its status is fixed at ReaderIdle. fetchDeviceInfo
 * is the way out of this state: it asks the listener to connect. connectReader reports an
 * immediate empty success, and every other overridden operation returns a ConnectionError through
 * one helper. fetchCardInfo and validateToken are not overridden, so they fall to the interface
 * defaults and return InvalidOperationForCurrentState, not ConnectionError.
 */
package app.reader.state2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.state.EnablementState
import app.state.ReaderState as TransactionState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import reader.error.ReaderError
import reader.error.ReaderErrorType

class DisconnectedState(private val path: ReaderListener) : ReaderState {
    /**
     * A stored value rather than a getter, because this status carries no device or reader data.
     */
    override val status: ReaderStatus = ReaderStatus.ReaderIdle

    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> = path.doConnect()

    /**
     * Succeeds at once and does no work, leaving the state unchanged.
     */
    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> = MutableLiveData(Operation.Success.EmptySuccess())

    /**
     * The type argument is written out because this expression body has no declared return type to
     * infer it from.
     */
    override fun processContactless(result: ReadCardResult) = connectionErrorResult<TransactionState>()

    override fun processCardData(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> = connectionErrorResult()

    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> = connectionErrorResult()

    override fun startTransaction(): LiveData<Operation<ReaderError, TransactionState>> = connectionErrorResult()

    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> = connectionErrorResult()

    override fun selectEmvApplication(emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> = connectionErrorResult()

    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> = connectionErrorResult()

    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> = connectionErrorResult()

    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, TransactionState>> {
        return connectionErrorResult()
    }

    override fun handleCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return connectionErrorResult()
    }

    /**
     * Generic in T so one helper serves both the Unit and the TransactionState results. Each call
     * returns a new LiveData that already holds the ConnectionError.
     */
    private fun <T> connectionErrorResult(): LiveData<Operation<ReaderError, T>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ConnectionError)))
    }
}
