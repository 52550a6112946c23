/*
 * Stands for a reader in NFC mode that is working on one TransactionRequest, and reports a
 * ReaderConnectedWithModePrimary status with ReadMode.Nfc. The request is captured at construction
 * and passed to the listener on a retry (startTransaction), when the online result is sent back
 * (authorizeOnline), and when a card result arrives. handleCardResult picks the listener call by
 * the concrete ReadCardResult type. The remaining operations go to a private IdleState.
 */
package app.reader.state2

import androidx.lifecycle.LiveData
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
import readmode.ReadMode
import operation.Operation
import reader.error.ReaderError

class NfcProcessingState(private val path: ReaderListener,
                         private val device: Device,
                         private val readerInfo: ReaderInfo,
                         private val transactionRequest: TransactionRequest) : ReaderState {

    private val defaultState = IdleState()

    /**
     * This primary-mode status is what RequestingPinState checks for, so an instance of this state
     * can be wrapped by RequestingPinState.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary(device, readerInfo, ReadMode.Nfc)

    /**
     * In this state, starting a transaction means retrying the NFC read for the stored request. It
     * does not begin a new transaction.
     */
    override fun startTransaction(): LiveData<Operation<ReaderError, TransactionState>> {
        return path.doNfcTryAgain(readerInfo, transactionRequest)
    }

    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> {
        return path.doStopEmvAndResetToIdle(readerInfo)
    }

    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, TransactionState>> {
        // Passes the reader info, the stored request and the server response, with the card last.
        return path.doSendOnlineResultToNfc(readerInfo, transactionRequest, readerResponse, onlineResultCard)
    }

    override fun handleCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        // NfcCardRead goes to doCompleteWithMustGoOnline with its card and dateTime plus the
        // stored request, and no reader info. A DeferredResult is handed whole to
        // doContinueWithEmvPin. Any other result, for example a SwipeCardRead, gets the
        // InvalidOperationForCurrentState error.
        return when (readCardResult) {
            is ReadCardResult.Emv.NfcResult.NfcCardRead -> {
                path.doCompleteWithMustGoOnline(readCardResult.card, transactionRequest, readCardResult.dateTime)
            }
            is ReadCardResult.Emv.DeferredResult -> {
                path.doContinueWithEmvPin(readerInfo, transactionRequest, readCardResult)
            }
            else -> ReaderState.InvalidStateDefaults.errorForCardProcess(this, readCardResult)
        }
    }

    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> = defaultState.fetchDeviceInfo()

    override fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> = defaultState.fetchCardInfo()

    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> = defaultState.connectReader()

    override fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return defaultState.processContactless(result)
    }

    override fun validateToken(token: String): LiveData<Operation<ReaderError, Unit>> = defaultState.validateToken(token)

    override fun processCardData(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> {
        return defaultState.processCardData(result)
    }

    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> = defaultState.configureReader(readerConfiguration)

    override fun selectEmvApplication(emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> = defaultState.selectEmvApplication(emvApp)

    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> = defaultState.processCard(result)

    /**
     * The parameter shadows the stored field, so IdleState gets the argument, not the request this
     * state holds.
     */
    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> {
        return defaultState.submitTransaction(transactionRequest)
    }
}
