/*
 * Stands for a connected reader that has no card-read mode yet, and reports a
 * ReaderConnectedSecondary status built from the device and reader info. Ten operations go to a
 * private IdleState, so their results are whatever IdleState returns for them. Only connectReader,
 * submitTransaction and cancelTransaction reach the listener. Call order matters for cancelling:
 * submitTransaction sets pinRequested, and cancelTransaction reads that flag to pick one of two
 * listener stop calls. fetchDeviceInfo answers on its own with an immediate NoOp success.
 */
package app.reader.state2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.device2.Device
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import app.state.EnablementState
import app.state.ReaderState as TransactionState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import reader.error.ReaderError

class CardReadingState(private val path: ReaderListener,
                       private val device: Device,
                       private val readerInfo: ReaderInfo) : ReaderState {
    // set once a transaction has been submitted; changes how cancelling is handled
    private var pinRequested: Boolean = false
    /**
     * A new IdleState built with no arguments, so calls sent to it get none of this state's
     * listener, device or reader info.
     */
    private val defaultState = IdleState()

    /**
     * A getter, so each read builds a new status object from the constructor values.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.ReaderConnected.ReaderConnectedSecondary(device, readerInfo)

    /**
     * The reader's disconnect request arrives here as connectReader and is passed to the listener
     * with this reader's info.
     */
    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> = path.doDisconnect(readerInfo)

    /**
     * The LiveData already holds Success(NoOp) when it is returned, so observers get it without
     * any device or listener call.
     */
    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> = MutableLiveData(Operation.Success(EnablementState.NoOp))

    override fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> = defaultState.fetchCardInfo()

    override fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return defaultState.processContactless(result)
    }

    override fun validateToken(token: String): LiveData<Operation<ReaderError, Unit>> = defaultState.validateToken(token)

    override fun processCardData(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return defaultState.processCardData(result)
    }

    override fun startTransaction(): LiveData<Operation<ReaderError, TransactionState>> = defaultState.startTransaction()

    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> = defaultState.configureReader(readerConfiguration)

    override fun selectEmvApplication(emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> = defaultState.selectEmvApplication(emvApp)

    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> = defaultState.processCard(result)

    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> {
        // The flag is set before the listener call and this class never clears it. Every later
        // cancel on this instance therefore takes the waiting-for-card route, whatever
        // doStartWaitingCard reports.
        pinRequested = true
        return path.doStartWaitingCard(readerInfo, transactionRequest)
    }

    /**
     * With no prior submit, cancel calls doStopEmvAndResetToIdle. After one submitTransaction call
     * it calls doStopWaitingForCardAndResetToIdle instead, in both cases with this reader's info.
     */
    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> {
        return if (pinRequested) {
            path.doStopWaitingForCardAndResetToIdle(readerInfo)
        } else {
            path.doStopEmvAndResetToIdle(readerInfo)
        }
    }

    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, TransactionState>> = defaultState.authorizeOnline(onlineResultCard, readerResponse)

    override fun handleCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return defaultState.handleCardResult(readCardResult)
    }
}
