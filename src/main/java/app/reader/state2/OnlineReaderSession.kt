/*
 * Models a connected reader in primary swipe mode while a transaction request is pending. Most
 * calls are handed to a private IdleState. Cancelling, online authorization and card results go
 * through the ReaderListener. A swipe result is routed through SwipePinDecider, whose callback
 * chooses the next listener step; that step's LiveData is forwarded into the result returned to
 * the caller. Other card results get the shared invalid-state error.
 */
package app.reader.state2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.device2.Device
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.livedata.forwardTo
import app.payments.transaction.ReaderStatus
import app.payments.transaction.SwipePinDecider
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import app.state.EnablementState
import app.state.ReaderState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import readmode.ReadMode
import operation.Operation
import reader.error.ReaderError

class OnlineReaderSession(
        private val path: ReaderListener,
        private val device: Device,
        private val readerInfo: ReaderInfo,
        private val transactionRequest: TransactionRequest,
        private val swipePinDecider: SwipePinDecider) : app.reader.state2.ReaderState {

    /**
     * This IdleState belongs to this session alone and receives every call this state does not
     * handle itself.
     */
    private val delegate: IdleState = IdleState()

    override val status: ReaderStatus
        get() = ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary(device, readerInfo, ReadMode.Swipe)

    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderState>> {
        return this.delegate.processCard(result)
    }

    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> {
        return delegate.connectReader()
    }

    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> {
        return delegate.fetchDeviceInfo()
    }

    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
        return delegate.configureReader(readerConfiguration)
    }

    override fun startTransaction(): LiveData<Operation<ReaderError, ReaderState>> {
        return delegate.startTransaction()
    }
    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, ReaderState>> {
        return delegate.submitTransaction(transactionRequest)
    }

    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> {
        // Unlike the busy state, cancelling here resets straight to idle without first stopping a
        // card wait.
        return path.doResetToIdle(readerInfo)
    }

    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, ReaderState>> {
        // Only the server's approved flag picks the branch; the approved path passes the online
        // card data on to the listener.
        return if (readerResponse.approved) {
            path.doCompleteWithCardDecisionApproved(readerInfo, onlineResultCard)
        } else {
            // A decline passes null instead of the card data.
            path.doCompleteWithCardDecisionDeclined(readerInfo, null)
        }
    }

    // Swipe reads let the PIN decider choose between completing with or without PIN.
    override fun handleCardResult(
        readCardResult: ReadCardResult
    ): LiveData<Operation<ReaderError, ReaderState>> {
        return if (readCardResult is ReadCardResult.SwipeCardRead) {
            // A MediatorLiveData is needed so that the listener's LiveData, which only exists once
            // the decider calls back, can be forwarded into the object already returned.
            val result = MediatorLiveData<Operation<ReaderError, ReaderState>>()
            // Observers see Loading until the decider calls back, which may happen after this
            // method has returned.
            result.value = Operation.Loading()

            swipePinDecider
                    .decidePin(readCardResult.card) { hasPin ->
                        result.forwardTo(if (hasPin) {
                            // With a PIN, the request, card and read time go on to the swipe-PIN
                            // step.
                            path.doContinueWithSwipePin(readerInfo, transactionRequest, readCardResult.card, readCardResult.dateTime)
                        } else {
                            // Without a PIN, the same card and read time complete the transaction
                            // on the must-go-online path.
                            path.doCompleteWithMustGoOnline(readCardResult.card, transactionRequest, readCardResult.dateTime)
                        })
                    }

            result
        } else {
            // Any non-swipe read, such as a contactless or chip result, gets the shared
            // invalid-state error for this state.
            app.reader.state2.ReaderState.InvalidStateDefaults.errorForCardProcess(this, readCardResult)
        }
    }

    override fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> {
        return delegate.fetchCardInfo()
    }

    override fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderState>> {
        return delegate.processContactless(result)
    }

    override fun validateToken(
        token: String
    ): LiveData<Operation<ReaderError, Unit>> {
        return delegate.validateToken(token)
    }

    override fun processCardData(cardResult: ReadCardResult): LiveData<Operation<ReaderError, ReaderState>> {
        return delegate.processCardData(cardResult)
    }

    override fun selectEmvApplication(
        emvApp: EmvApplication
    ): LiveData<Operation<ReaderError, ReaderState>> {
        return delegate.selectEmvApplication(emvApp)
    }
}
