/*
 * Models a connected reader that already holds a transaction request and is treated as busy. Most
 * operations return LiveData that already carries a ReaderBusy error, so no work reaches the
 * device. Starting and cancelling go through the ReaderListener, using the stored reader info and
 * request. Card info and token validation are delegated to a private IdleState. The status reports
 * the device, reader info and pending request.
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
import app.state.ReaderState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import reader.error.ReaderError
import reader.error.ReaderErrorType

class BusyReaderSession(
        private val path: ReaderListener,
        private val device: Device,
        private val readerInfo: ReaderInfo,
        private val transactionRequest: TransactionRequest) : app.reader.state2.ReaderState {

    /**
     * A fresh IdleState owned by this session answers the calls that behave the same as when the
     * reader is idle.
     */
    private val delegate: IdleState = IdleState()

    /**
     * Recomputed on each read from the constructor values, so it always reflects the request given
     * at construction.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.ReaderConnected.ReaderConnectedWithRequest(device, readerInfo, transactionRequest)

    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderState>> {
        // A MutableLiveData built with a value holds it from the start, so an observer gets the
        // busy error at once with no loading step.
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun startTransaction(): LiveData<Operation<ReaderError, ReaderState>> {
        // Rather than being refused, a start request retries the NFC step for the same reader info
        // and request.
        return path.doNfcTryAgain(readerInfo, transactionRequest)
    }
    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, ReaderState>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> {
        // Cancelling stops the wait for a card and returns the reader to idle through the
        // listener.
        return path.doStopWaitingForCardAndResetToIdle(readerInfo)
    }

    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, ReaderState>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun handleCardResult(
        readCardResult: ReadCardResult
    ): LiveData<Operation<ReaderError, ReaderState>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> {
        // Card info is still available while busy, so this call goes to the idle delegate instead
        // of failing.
        return delegate.fetchCardInfo()
    }

    override fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, ReaderState>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun validateToken(
        token: String
    ): LiveData<Operation<ReaderError, Unit>> {
        // Token checks do not depend on the transaction, so the idle delegate handles them as
        // well.
        return delegate.validateToken(token)
    }

    override fun processCardData(cardResult: ReadCardResult): LiveData<Operation<ReaderError, ReaderState>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    override fun selectEmvApplication(
        emvApp: EmvApplication
    ): LiveData<Operation<ReaderError, ReaderState>> {
        return MutableLiveData(Operation.Error(ReaderError(ReaderErrorType.ReaderBusy)))
    }
}
