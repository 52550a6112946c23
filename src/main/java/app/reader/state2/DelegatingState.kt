/*
 * Forwards every ReaderState member to the state given at construction, so during a hardware call
 * the reader reports and answers exactly as the state it left would. No member adds logic of its
 * own. DeviceStatusState reuses this forwarding through Kotlin delegation and overrides only
 * status.
 */
package app.reader.state2

import androidx.lifecycle.LiveData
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

/**
 * The busy state, set while a hardware call runs: it reports the status of the state it replaced
 * and hands every request on to that state.
 */
class DelegatingState(private val previous: ReaderState) : ReaderState {

    /**
     * This is a getter, not a stored copy, so each read asks the wrapped state again.
     */
    override val status: ReaderStatus
        get() = previous.status

    /**
     * This only forwards. The wrapped state decides whether to accept a request or answer it with
     * its invalid-state error, so a request made while busy gets the answer that state would give.
     */
    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> = previous.fetchDeviceInfo()

    override fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> = previous.fetchCardInfo()

    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> = previous.connectReader()

    /**
     * Card results pass on unchanged, and the wrapped state decides which result types it takes.
     * For example, when wrapping an EmvReadState, a ChipAppSelection still reaches that state's
     * app-choice step.
     */
    override fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        previous.processContactless(result)

    override fun validateToken(token: String): LiveData<Operation<ReaderError, Unit>> = previous.validateToken(token)

    override fun processCardData(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        previous.processCardData(result)

    override fun startTransaction(): LiveData<Operation<ReaderError, TransactionState>> = previous.startTransaction()

    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> =
        previous.configureReader(readerConfiguration)

    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        previous.processCard(result)

    override fun selectEmvApplication(emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> =
        previous.selectEmvApplication(emvApp)

    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> =
        previous.submitTransaction(transactionRequest)

    /**
     * Cancel is forwarded too, so a wrapper over an IdleState answers cancel with the
     * invalid-state error.
     */
    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> = previous.cancelTransaction()

    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, TransactionState>> = previous.authorizeOnline(onlineResultCard, readerResponse)

    override fun handleCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        previous.handleCardResult(readCardResult)
}
