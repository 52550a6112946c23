package app.reader.state2

import androidx.lifecycle.LiveData
import app.device2.Device
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import app.state.ReaderState as TransactionState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import readmode.ReadMode
import reader.error.ReaderError

/**
 * Chip processing: an inserted card starts EMV, and each result the kernel gives (application
 * choice, PIN, card read for the online step, the card's decision after it) leads to the next step.
 */
class EmvReadState(
    private val path: ReaderListener,
    private val session: Device,
    private val readerInfo: ReaderInfo,
    private val transactionRequest: TransactionRequest,
) : ReaderState {

    /**
     * Always reports chip mode, with the session and reader info given at construction.
     */
    override val status: ReaderStatus
        get() = ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary(session, readerInfo, ReadMode.Chip)

    /**
     * This and the three process calls share continueWith, so each accepts any result type it
     * knows. EmptyChipResult starts EMV, and a result with no branch gets the invalid-state error
     * for card processing.
     */
    override fun handleCardResult(readCardResult: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        continueWith(readCardResult)

    /**
     * The results of EMV start and of a chip PIN (MposReader's continueWithCardResult).
     */
    override fun processCard(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        continueWith(result)

    /**
     * The card's answer to the host's decision (MposReader's handleOnlineResult).
     */
    override fun processCardData(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        continueWith(result)

    /**
     * The result of an application choice (MposReader's handleAppSelectionResult).
     */
    override fun processContactless(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        continueWith(result)

    /**
     * The choice goes on with the reader info and request this state holds.
     */
    override fun selectEmvApplication(emvApp: EmvApplication): LiveData<Operation<ReaderError, TransactionState>> =
        path.doSelectEmvApp(readerInfo, transactionRequest, emvApp)

    /**
     * Only the server response, with this state's reader info and request, goes to the chip.
     */
    override fun authorizeOnline(
        onlineResultCard: CardData,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, TransactionState>> =
        path.doSendOnlineResultToChip(readerInfo, transactionRequest, readerResponse)

    /**
     * Cancel stops EMV and leaves the reader idle, unlike IdleState, which refuses it.
     */
    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> = path.doStopEmvAndResetToIdle(readerInfo)

    /**
     * After the online step the card approves with its data and TC tags (ChipPinCardRequest) or
     * declines (ChipPinEntered, with what data it gives).
     */
    private fun continueWith(result: ReadCardResult): LiveData<Operation<ReaderError, TransactionState>> =
        when (result) {
            is ReadCardResult.Emv.ChipResult.EmptyChipResult -> path.doStartEmv(readerInfo, transactionRequest)
            is ReadCardResult.Emv.ChipResult.ChipAppSelection -> path.doCompleteWithMustSelectEmvApp(result.apps)
            is ReadCardResult.Emv.ChipResult.ChipCardRead ->
                path.doCompleteWithMustGoOnline(result.card, transactionRequest, result.dateTime)
            is ReadCardResult.Emv.DeferredResult -> path.doCompleteWithChipPin(readerInfo, transactionRequest, result)
            is ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinCardRequest ->
                path.doCompleteWithCardDecisionApproved(readerInfo, result.card)
            is ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinEntered ->
                path.doCompleteWithCardDecisionDeclined(readerInfo, result.pinData)
            else -> ReaderState.InvalidStateDefaults.errorForCardProcess(this, result)
        }
}
