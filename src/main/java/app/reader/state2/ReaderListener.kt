/*
 * Declares the steps that do the work once a reader state accepts a request. The shown states hold
 * no hardware logic; they only pick which of these to call, based on their fields and the card
 * result. Connect steps answer with an EnablementState, setup and teardown steps with Unit, and
 * card steps with the transaction-level reader state, each wrapped in an Operation that can fail
 * with a ReaderError. The shown states chain some calls, for example doConfigureEnablementToken
 * followed by doSuccessConnect, or doStartEmv before any doCompleteWith step.
 */
package app.reader.state2

import androidx.lifecycle.LiveData
import app.cardkey.EncryptedCardData
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import app.state.EnablementState
import app.state.ReaderState as TransactionState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import operation.Operation
import org.joda.time.DateTime
import reader.error.ReaderError

/**
 * The work a reader state hands on once it accepts a request. Each call moves the reader to its
 * next state and answers with the hardware's result in reader terms.
 */
interface ReaderListener {

    /**
     * Takes no reader info, unlike most later steps, because none has been read yet when a connect
     * starts.
     */
    fun doConnect(): LiveData<Operation<ReaderError, EnablementState>>

    fun doSuccessConnect(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, EnablementState>>

    /**
     * ReaderStartState calls this instead of doSuccessConnect when
     * readerInfo.isEnablementTokenRequired is true. A null flag takes the doSuccessConnect branch.
     */
    fun doCompleteConnectWithEnablementToken(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, EnablementState>>

    /**
     * ReaderStartState calls doSuccessConnect only after this succeeds, so an error here leaves
     * the connect unfinished.
     */
    fun doConfigureEnablementToken(token: String): LiveData<Operation<ReaderError, Unit>>

    fun doDisconnect(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    fun doPrepareForProcessing(readerInfo: ReaderInfo, readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>>

    fun doResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    fun doStartWaitingCard(readerInfo: ReaderInfo, transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>>

    fun doStopWaitingForCardAndResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    fun doNfcTryAgain(readerInfo: ReaderInfo, transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>>

    fun doStartEmv(readerInfo: ReaderInfo, transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>>

    fun doStopEmvAndResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>>

    /**
     * Takes only the app list, which EmvReadState passes from ChipAppSelection.apps. The choice
     * comes back later through selectEmvApplication, which calls doSelectEmvApp with the reader
     * info and request.
     */
    fun doCompleteWithMustSelectEmvApp(availableApps: List<EmvApplication>): LiveData<Operation<ReaderError, TransactionState>>

    fun doSelectEmvApp(
        readerInfo: ReaderInfo,
        transactionRequest: TransactionRequest,
        emvApp: EmvApplication
    ): LiveData<Operation<ReaderError, TransactionState>>

    /**
     * EmvReadState calls this on any DeferredResult and passes the whole result, where the
     * approved and declined completions get only a card or its data.
     */
    fun doCompleteWithChipPin(
        readerInfo: ReaderInfo,
        transactionRequest: TransactionRequest,
        pinResult: ReadCardResult.Emv.DeferredResult
    ): LiveData<Operation<ReaderError, TransactionState>>

    fun doContinueWithEmvPin(
        readerInfo: ReaderInfo,
        transactionRequest: TransactionRequest,
        pinResult: ReadCardResult.Emv.DeferredResult
    ): LiveData<Operation<ReaderError, TransactionState>>

    fun doContinueWithSwipePin(
        readerInfo: ReaderInfo,
        transactionRequest: TransactionRequest,
        card: CardData.SwipeCardData,
        dateTime: DateTime
    ): LiveData<Operation<ReaderError, TransactionState>>

    /**
     * EmvReadState calls this with the card and date-time of a ChipCardRead. No reader info is
     * passed.
     */
    fun doCompleteWithMustGoOnline(
        card: CardData,
        transactionRequest: TransactionRequest,
        dateTime: DateTime
    ): LiveData<Operation<ReaderError, TransactionState>>

    /**
     * This is the chip form of the online answer. EmvReadState calls it from authorizeOnline
     * without the CardData argument, whereas the NFC form takes the card.
     */
    fun doSendOnlineResultToChip(
        readerInfo: ReaderInfo,
        transactionRequest: TransactionRequest,
        readerResponse: ServerResponse
    ): LiveData<Operation<ReaderError, TransactionState>>

    fun doSendOnlineResultToNfc(
        readerInfo: ReaderInfo,
        transactionRequest: TransactionRequest,
        readerResponse: ServerResponse,
        transactionCard: CardData
    ): LiveData<Operation<ReaderError, TransactionState>>

    fun doCompleteWithCardDecisionApproved(readerInfo: ReaderInfo, card: CardData): LiveData<Operation<ReaderError, TransactionState>>

    /**
     * The data is nullable because EmvReadState passes ChipPinEntered.pinData as it stands.
     */
    fun doCompleteWithCardDecisionDeclined(
        readerInfo: ReaderInfo,
        encryptedValueData: EncryptedCardData?
    ): LiveData<Operation<ReaderError, TransactionState>>
}
