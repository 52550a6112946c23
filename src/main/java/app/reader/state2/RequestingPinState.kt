/*
 * Wraps a previous state whose status must be ReaderConnectedWithModePrimary, and reports
 * ReaderConnectedWithModeSecondary with that state's reader info and read mode. Most operations
 * are forwarded to the wrapped state, so they behave exactly as that state does. Only status,
 * cancelTransaction and handleCardResult are its own. They use the listener, this class's device
 * and the stored request.
 */
package app.reader.state2

import androidx.lifecycle.LiveData
import app.device2.Device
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

class RequestingPinState(private val path: ReaderListener,
                         private val device: Device,
                         private val previousState: ReaderState,
                         private val transactionRequest: TransactionRequest) : ReaderState {
    init {
        // Fails at construction with IllegalStateException if the wrapped state is not in primary
        // mode. For example, DisconnectedState (ReaderIdle) and CardReadingState
        // (ReaderConnectedSecondary) are refused, while NfcProcessingState is accepted.
        if (previousState.status !is ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary) {
            throw IllegalStateException("RequestingPinState can only decorate a ProcessingCard State")
        }
    }

    override val status: ReaderStatus
        get() {
            // The wrapped status is read again on every access, because it may be a getter. The
            // type check also smart-casts the value so that readerInfo and cardReadMode can be
            // reached.
            val processingStatus = previousState.status
            if (processingStatus !is ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary) {
                throw IllegalStateException("RequestingPinState can only decorate a ProcessingCard State")
            }
            // Wrapping NfcProcessingState gives Secondary(device, its readerInfo, ReadMode.Nfc),
            // where the device is this class's own. A null readerInfo throws here.
            return ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModeSecondary(device, processingStatus.readerInfo!!, processingStatus.cardReadMode)
        }

    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> = previousState.fetchDeviceInfo()

    override fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> = previousState.fetchCardInfo()

    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> = previousState.connectReader()

    override fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return previousState.processContactless(result)
    }

    override fun validateToken(token: String): LiveData<Operation<ReaderError, Unit>> = previousState.validateToken(token)

    override fun processCardData(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return previousState.processCardData(result)
    }

    override fun startTransaction(): LiveData<Operation<ReaderError, TransactionState>> = previousState.startTransaction()

    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> = previousState.configureReader(readerConfiguration)

    override fun selectEmvApplication(emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> = previousState.selectEmvApplication(emvApp)

    /**
     * Forwards the argument, not the request stored in this wrapper.
     */
    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> = previousState.submitTransaction(transactionRequest)

    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return previousState.processCard(result)
    }

    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> {
        // The reader info is reached through the status getter, so the primary-mode check runs
        // again. A failed cast or a null readerInfo throws instead of cancelling.
        return path.doStopEmvAndResetToIdle(((status as ReaderStatus.ReaderConnected).readerInfo!!))
    }

    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, TransactionState>> {
        return previousState.authorizeOnline(onlineResultCard, readerResponse)
    }

    override fun handleCardResult(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        // Swipe and NFC reads both complete through doCompleteWithMustGoOnline with the card, the
        // stored request and the read time. Other results are not forwarded to the wrapped state.
        // A DeferredResult that NfcProcessingState would send to doContinueWithEmvPin gets
        // InvalidOperationForCurrentState here.
        return when (result) {
            is ReadCardResult.SwipeCardRead -> {
                path.doCompleteWithMustGoOnline(result.card, transactionRequest, result.dateTime)
            }
            is ReadCardResult.Emv.NfcResult.NfcCardRead -> {
                path.doCompleteWithMustGoOnline(result.card, transactionRequest, result.dateTime)
            }
            else -> {
                ReaderState.InvalidStateDefaults.errorForCardProcess(this, result)
            }
        }
    }
}
