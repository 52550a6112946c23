package app.reader.state2

import androidx.lifecycle.LiveData
import app.device2.Device
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.state.EnablementState
import app.state.TransactionState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import reader.error.ReaderError

/**
 * Wraps a processing state whose status is primary with a mode; it reports a secondary status and
 * passes most calls through to the wrapped state.
 */
class RequestingPinState(private val listener: ReaderListener,
                         private val device: Device,
                         private val processingState: ReaderState,
                         private val transactionRequest: TransactionRequest) : ReaderState {
    init {
        // Fails at creation when the wrapped state's status is not primary with a mode, so a wrong
        // decoration is caught at once.
        if (processingState.status !is ReaderStatus.Connected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary) {
            throw IllegalStateException("RequestingPinState can only decorate a ProcessingCard State")
        }
    }

    override val status: ReaderStatus
        get() {
            // The status is checked again on each read because the wrapped state's status is a
            // getter and may change after creation.
            val processingStatus = processingState.status
            if (processingStatus !is ReaderStatus.Connected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary) {
                throw IllegalStateException("RequestingPinState can only decorate a ProcessingCard State")
            }
            // Keeps the reader info and card read mode of the wrapped state, but reports the
            // secondary variant.
            return ReaderStatus.Connected.ReaderConnectedWithMode.ReaderConnectedWithModeSecondary(device, processingStatus.readerInfo, processingStatus.cardReadMode)
        }

    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> = processingState.fetchDeviceInfo()

    override fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> = processingState.fetchCardInfo()

    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> = processingState.connectReader()

    override fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return processingState.processContactless(result)
    }

    override fun validateToken(token: String): LiveData<Operation<ReaderError, Unit>> = processingState.validateToken(token)

    override fun processCardData(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return processingState.processCardData(result)
    }

    override fun startTransaction(): LiveData<Operation<ReaderError, TransactionState>> = processingState.startTransaction()

    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> = processingState.configureReader(readerConfiguration)

    override fun selectEmvApplication(emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> = processingState.selectEmvApplication(emvApp)

    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> = processingState.submitTransaction(transactionRequest)

    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return processingState.processCard(result)
    }

    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> {
        // This cast holds because the status getter either returns a secondary-with-mode status,
        // which is a kind of Connected, or throws.
        return listener.cancelTransaction(((status as ReaderStatus.Connected).readerInfo))
    }

    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, TransactionState>> {
        return processingState.authorizeOnline(onlineResultCard, readerResponse)
    }

    /**
     * Unlike the wrapped NFC state, a swipe read is accepted here. A deferred result is not, and
     * gets the invalid-state error.
     */
    override fun handleCardResult(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return when (result) {
            is ReadCardResult.SwipeCardRead -> {
                listener.handleCardRead(result.card, transactionRequest, result.dateTime)
            }
            is ReadCardResult.Emv.NfcResult.NfcCardRead -> {
                listener.handleCardRead(result.card, transactionRequest, result.dateTime)
            }
            else -> {
                InvalidStateDefaults.errorForCardProcess(this, result)
            }
        }
    }
}
