/*
 * Drives a card reader through a connection and payment flow by keeping one current state object
 * and routing every request through it. Public calls such as connect() or startWaitingCard() only
 * log and hand off to a method of the current state. The state answers by calling back into
 * StateActions. StateActions runs the CardReader operation as a LiveData<Operation> chain and
 * moves the state machine as each step succeeds or fails. Results reach callers as ReaderState
 * values stamped from sequenceSource, while status mirrors the status of whichever state was set
 * last.
 */
package app.payments.transaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.device2.Device
import app.device2.ScanData
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.EmvApplication
import app.cardkey.EncryptedCardData
import app.logging.BufferedLogContext
import app.logging.LogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.reader.info.ReaderInfo
import app.reader.state2.CardReadingState
import app.reader.state2.ConnectedIdleState
import app.reader.state2.DelegatingState
import app.reader.state2.DeviceStatusState
import app.reader.state2.DisconnectedState
import app.reader.state2.EmvReadState
import app.reader.state2.ReaderState as MposReaderState
import app.reader.state2.NfcProcessingState
import app.reader.state2.ReaderListener
import app.reader.state2.ReaderStartState
import app.reader.state2.RequestingPinState
import app.reader.state2.OnlineReaderSession as SwipeProcessingState
import app.reader.state2.BusyReaderSession as WaitingForCardState
import app.state.EnablementState
import app.state.ReaderState
import app.state3.SequenceSource
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import hardware.CardReader
import operation.Operation
import operation.flatMapError
import operation.flatMapSuccess
import operation.peekError
import operation.peekSuccess
import operation.transformSuccess
import operation.untilComplete
import org.joda.time.DateTime
import reader.error.ReaderError
import reader.error.ReaderErrorType
import readmode.ReadMode
import sdk.payment.TransactionType

/**
 * Reader backed by one scanned device. scanData supplies both the device exposed as session and
 * the target of connectToDevice(). swipePinDecider is passed through unchanged to every
 * swipe-processing state this class builds.
 */
class MposReader(
    private val scanData: ScanData,
    private val hardwareReader: CardReader,
    private val swipePinDecider: SwipePinDecider,
    private val logContextFactory: LogContextFactory
) : Reader {

    /**
     * Buffered, Info-level log context shared by every step below. withChild nests the detail
     * lines of a step under its headline message.
     */
    private val logger: BufferedLogContext = logContextFactory.createForLevel(
        "MposReader",
        LogLevel.Info,
        "--------------------------------------------------"
    )

    /**
     * Shared counter. Its value is drawn on every state change in setState() and once for each
     * ReaderState built in StateActions, so the numbers on emitted results are increasing but not
     * consecutive.
     */
    private val sequenceSource = SequenceSource()
    /**
     * Starts as ReaderIdle so observers have a value before the first state change. The
     * ReaderStateMachine init replaces it at once through setState().
     */
    private val statusSource: MutableLiveData<ReaderStatus> = MutableLiveData<ReaderStatus>()
        .apply { value = ReaderStatus.ReaderIdle }
    override val status: LiveData<ReaderStatus>
        get() = statusSource
    /**
     * Must be declared after logger, sequenceSource and statusSource, because its init block runs
     * setState() during construction. readerSession is declared after it and is still unset then,
     * so the initial state built in init must not use session.
     */
    private val stateMachine = ReaderStateMachine()

    /**
     * The device taken from scanData. Every state built below receives it as device or session.
     */
    private val readerSession: Device = scanData.device
    override val session: Device
        get() = readerSession

    /**
     * The callbacks that state objects invoke once they have accepted a request. Each one logs,
     * usually sets a transitional state, calls the hardware reader, and then sets the next state
     * from the outcome. Most also hand the result to the newly set state for further processing.
     */
    inner class StateActions: ReaderListener{

        /**
         * Starts a card wait. The WaitingForCard state is set before the hardware call, so a
         * terminated wait can be recognised in mapReadCardResult by checking mState. The read
         * result then goes through mapReadCardResult to choose the next state.
         */
        override fun doStartWaitingCard(
            readerInfo: ReaderInfo,
            transactionRequest: TransactionRequest
        ): LiveData<Operation<ReaderError, ReaderState>> {

            logger.logMessage("Deferred call from State: doStartWaitingCard()").withChild {
                logStartWaitingCall(readerInfo,transactionRequest)
            }

            stateMachine.enterWaitingForCard(readerInfo, transactionRequest)

            val hardwareOperation = hardwareReader.startReaderTransaction(transactionRequest)


            // Converts the raw read into a ReaderState and moves the state machine as a side
            // effect of each outcome.
            val mapSuccessToReaderResult = hardwareOperation.mapReadCardResult(readerInfo, transactionRequest)

            return mapSuccessToReaderResult.peekSuccess {
                logger.logMessage("Completing doStartWaitingCard with success")
            }.peekError {
                logger.logMessage("Completing doStartWaitingCard with error: $it")
            }
        }

        /**
         * Shared by doStartWaitingCard and doNfcTryAgain. It maps a raw card read to a follow-up
         * state, lets that state turn the read into a ReaderState, and picks a recovery state on
         * any error from the hardware or from the state's handling.
         */
        private fun LiveData<Operation<ReaderError, ReadCardResult>>.mapReadCardResult(
            readerInfo: ReaderInfo,
            transactionRequest: TransactionRequest
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Starting MapReadCardResult method")

            // Order matters here. The first peekSuccess sets the state that matches the read kind,
            // and the later flatMapSuccess reads mState, so handleCardResult runs on that newly
            // set state. Example: a SwipeCardRead sets SwipeProcessingState, and that state
            // handles the swipe.
            return this
                .peekSuccess { readCardResult ->
                    when (readCardResult) {
                        is ReadCardResult.SwipeCardRead ->
                            stateMachine.enterSwipeProcess(readerInfo, transactionRequest)
                        is ReadCardResult.Emv.ChipResult ->
                            if (readCardResult is ReadCardResult.Emv.ChipResult.EmptyChipResult) {
                                // An EmptyChipResult still goes on to chip processing. Every other
                                // chip result drops to ConnectedIdle before handleCardResult is
                                // called on that idle state.
                                continueWithChipProcess(readerInfo, transactionRequest)
                            } else {
                                stateMachine.enterConnectedIdle(readerInfo)
                            }
                        is ReadCardResult.Emv.NfcResult ->
                            continueWithNfcProcess(readerInfo, transactionRequest)
                        is ReadCardResult.Emv.DeferredResult -> {
                            // A deferred result with any other mode leaves the state unchanged, so
                            // handleCardResult runs on the WaitingForCard state set earlier.
                            when(readCardResult.mode){
                                ReadMode.Chip -> continueWithChipProcess(readerInfo, transactionRequest)
                                ReadMode.Nfc -> continueWithNfcProcess(readerInfo, transactionRequest)
                                else -> {}
                            }
                        }
                    }
                }
                .flatMapError { error ->
                    when (error.type) {
                        // Refunds and cancellations continue over NFC when the wait for a card was terminated
                        ReaderErrorType.Terminated -> when (transactionRequest.transactionType) {
                            // A terminated sale stays an error.
                            TransactionType.Sale -> MutableLiveData(Operation.Error(error))
                            TransactionType.Refund, TransactionType.Cancel ->
                                if (stateMachine.mState is WaitingForCardState) {
                                    stateMachine.enterNfcProcess(readerInfo, transactionRequest)
                                    hardwareReader.terminate()
                                } else {
                                    // If the state already moved on, the termination is returned
                                    // as an ordinary error.
                                    MutableLiveData(Operation.Error(error))
                                }
                        }
                        else -> MutableLiveData(Operation.Error(error))
                    }
                }
                .flatMapSuccess { result ->
                    stateMachine.mState.handleCardResult(result)
                }
                .peekError { error ->
                    when (error.type) {
                        // This peekError sees errors from the hardware, from the Terminated
                        // handling and from handleCardResult. A lost link sets NotConnected,
                        // SeePhone and NfcTryAgain re-arm the card wait, and anything else returns
                        // to ConnectedIdle.
                        ReaderErrorType.ConnectionError -> stateMachine.enterNotConnected()
                        ReaderErrorType.SeePhone, ReaderErrorType.NfcTryAgain ->
                            stateMachine.enterWaitingForCard(readerInfo, transactionRequest)
                        else -> stateMachine.enterConnectedIdle(readerInfo)
                    }
                }
                .peekSuccess { logger.logMessage("Completing MapReadCardResult with success") }
                .peekError {  logger.logMessage("Completing MapReadCardResult with error: $it") }
                .untilComplete()
        }

        /**
         * Cancels a card wait. On success the state returns to ConnectedIdle. On error no state is
         * set here, so the Busy wrapper set below stays current.
         */
        override fun doStopWaitingForCardAndResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> {
            logger.logMessage("Deferred call from State: doStopWaitingForCardAndResetToIdle()").withChild {
                logStopEmvCall(readerInfo)
            }

            // Busy wraps the current state in a DelegatingState while the hardware call runs.
            stateMachine.enterBusy()

            return hardwareReader
                .stopWaitingForCard()
                .peekSuccess {
                    stateMachine.enterConnectedIdle(readerInfo)
                }.peekSuccess {
                    logger.logMessage("Completing doStopWaitingForCardAndResetToIdle with success")
                }.peekError {
                    logger.logMessage("Completing doStopWaitingForCardAndResetToIdle with error: $it")
                }.untilComplete()

        }


        /**
         * Hands the server reply to the NFC kernel. On success it always completes as an approved
         * card through doCompleteWithCardDecisionApproved. Any error except a lost link becomes a
         * declined result. The server's own approved flag is checked afterwards, and the state
         * ends at ConnectedIdle or NotConnected.
         */
        override fun doSendOnlineResultToNfc(
            readerInfo: ReaderInfo,
            transactionRequest: TransactionRequest,
            readerResponse: ServerResponse,
            transactionCard: CardData
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doSendOnlineResultToNfc()").withChild {
                logOnlineResponseCall(readerInfo, transactionRequest, readerResponse)
            }

            return hardwareReader
                .continueNfcProcessWithOnlineResult(readerResponse.serverTlvResponse)
                .peekSuccess {
                    // NfcProcess is set only briefly, because doCompleteWithCardDecisionApproved
                    // sets ConnectedIdle straight after.
                    stateMachine.enterNfcProcess(readerInfo, transactionRequest)
                }
                .peekSuccess {
                    logger.logMessage("Completing doSendOnlineResultToNfc with success")
                }
                .flatMapSuccess {
                    doCompleteWithCardDecisionApproved(readerInfo, transactionCard)
                }
                .flatMapError { error ->
                    // A lost link is no decline: it goes on as an error.
                    when (error.type) {
                        // Other errors turn into a successful ReaderResultState with no encrypted
                        // data.
                        ReaderErrorType.ConnectionError -> MutableLiveData(Operation.Error(error))
                        else -> doCompleteWithCardDecisionDeclined(readerInfo, null)
                    }
                }
                .transformSuccess { readerState ->
                    if (readerState is ReaderState.VersionedReaderState.CardState && !readerResponse.approved) {
                        // Example: the kernel accepts, so a CardState is built, but
                        // readerResponse.approved is false. The success is then replaced by
                        // ApprovedByReaderButDeclinedOnline, carrying the classified TLV name, and
                        // the error branch below sets ConnectedIdle. A declined ReaderResultState
                        // passes through unchanged.
                        Operation.Error(
                            ReaderError(
                                ReaderErrorType.ApprovedByReaderButDeclinedOnline,
                                readerResponse.serverTlvResponse.classify().name
                            )
                        )
                    } else {
                        Operation.Success(readerState)
                    }
                }
                .peekSuccess {
                    // Repeats the ConnectedIdle already set inside
                    // doCompleteWithCardDecisionApproved, which draws one more sequence number.
                    stateMachine.enterConnectedIdle(readerInfo)
                }
                .peekError { error ->
                    when (error.type) {
                        ReaderErrorType.ConnectionError -> stateMachine.enterNotConnected()
                        else -> stateMachine.enterConnectedIdle(readerInfo)
                    }
                }
                .peekError {
                    logger.logMessage("Completing doSendOnlineResultToNfc with error: $it")
                }
                .untilComplete()

        }

        /**
         * Starts chip EMV on a card already detected. The kind of result picks the next state, and
         * processCard is then called on that state. The error path sets NotConnected for a lost
         * link and ConnectedIdle otherwise.
         */
        override fun doStartEmv(
            readerInfo: ReaderInfo,
            transactionRequest: TransactionRequest,
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doStartEmv()").withChild { logStartEmvCall(readerInfo,transactionRequest)}

            stateMachine.enterBusy()

            return hardwareReader
                .startChipEmv()
                .peekSuccess { result ->
                    logger.logMessage("Completing doStartEmv with success")

                    // Both app selection and a chip read continue in chip processing. A deferred
                    // result means PIN entry in its mode. Any other result drops to ConnectedIdle
                    // before processCard runs on it.
                    when (result) {
                        is ReadCardResult.Emv.ChipResult.ChipAppSelection -> stateMachine.enterChipProcess(readerInfo, transactionRequest)
                        is ReadCardResult.Emv.ChipResult.ChipCardRead -> stateMachine.enterChipProcess(readerInfo, transactionRequest)
                        is ReadCardResult.Emv.DeferredResult -> stateMachine.enterRequestPin(readerInfo, transactionRequest, result.mode)
                        else -> stateMachine.enterConnectedIdle(readerInfo)
                    }

                }.flatMapSuccess { result ->
                    stateMachine.mState.processCard(result)
                }.peekError { error ->
                    logger.logMessage("Completing doStartEmv with error: $error")
                    when (error.type) {
                        ReaderErrorType.ConnectionError -> stateMachine.enterNotConnected()
                        else -> stateMachine.enterConnectedIdle(readerInfo)
                    }
                }.untilComplete()

        }


        /**
         * Re-arms the card wait and retries the read. The outcome goes through the same mapping as
         * a first read.
         */
        override fun doNfcTryAgain(readerInfo: ReaderInfo, transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, ReaderState>> {

            logger.logMessage("Deferred call from State: doNfcTryAgain()").withChild { logStartWaitingInfo(readerInfo,transactionRequest)}

            stateMachine.enterWaitingForCard(readerInfo, transactionRequest)
            return hardwareReader
                .tryAgain()
                .mapReadCardResult(readerInfo, transactionRequest)
        }

        /**
         * Chip counterpart of doSendOnlineResultToNfc. The chip state set on success turns the
         * reply into a ReaderState through processCardData, and the same approved-flag check is
         * applied afterwards.
         */
        override fun doSendOnlineResultToChip(
            readerInfo: ReaderInfo,
            transactionRequest: TransactionRequest,
            readerResponse: ServerResponse
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doSendOnlineResultToChip()").withChild {
                logOnlineChipCall(readerInfo, transactionRequest, readerResponse)
            }


            stateMachine.enterBusy()

            return hardwareReader
                .continueChipProcessWithOnlineResult(readerResponse.serverTlvResponse)
                .peekSuccess {
                    // Set before flatMapSuccess reads mState, so processCardData runs on this chip
                    // state.
                    stateMachine.enterChipProcess(readerInfo, transactionRequest)
                }.peekSuccess {
                    logger.logMessage("Completing doSendOnlineResultToChip with success")
                }.flatMapSuccess { cardResult ->
                    stateMachine.mState.processCardData(cardResult)
                }
                .transformSuccess { readerState ->
                    if (readerState is ReaderState.VersionedReaderState.CardState && !readerResponse.approved) {
                        // A CardState paired with a server decline becomes an error, so the state
                        // ends at ConnectedIdle rather than completing as approved.
                        Operation.Error(
                            ReaderError(
                                ReaderErrorType.ApprovedByReaderButDeclinedOnline,
                                readerResponse.serverTlvResponse.classify().name
                            )
                        )
                    } else {
                        Operation.Success(readerState)
                    }
                }
                .peekSuccess {
                    stateMachine.enterConnectedIdle(readerInfo)
                }.peekError { error ->
                    when (error.type) {
                        ReaderErrorType.ConnectionError -> stateMachine.enterNotConnected()
                        else -> stateMachine.enterConnectedIdle(readerInfo)
                    }
                }.peekError {
                    logger.logMessage("Completing doSendOnlineResultToChip with error: $it")
                }.untilComplete()
        }

        /**
         * Connection finished without a token step. The reader becomes idle and NoOp is returned
         * at once.
         */
        override fun doSuccessConnect(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, EnablementState>> {
            logger.logMessage("Deferred call from State: doSuccessConnect()")

            stateMachine.enterConnectedIdle(readerInfo)

            logger.logMessage("Completing doConnect with Success")
            return MutableLiveData(
                Operation.Success(EnablementState.NoOp)
            )
        }

        /**
         * Returns immediately with a continuation. Nothing is sent to the reader until the caller
         * invokes it with a token.
         */
        override fun doCompleteConnectWithEnablementToken(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, EnablementState>> {
            logger.logMessage("Deferred call from State: doCompleteConnectWithEnablementToken()")
            return MutableLiveData(
                Operation.Success(
                    EnablementState.WithEnablementToken { enablementToken ->
                        logger.start("RequestingEnablementToken mContinueWithEnablementToken") { logEnablementTokenStart() }
                        // mState is read when the continuation is invoked, not when it was
                        // created, so the token goes to whatever state is current at that time.
                        stateMachine
                            .mState
                            .validateToken(enablementToken)
                    }
                )
            )
        }

        /**
         * Connects to the scanned device and reads its info. It then enters the enablement-token
         * state and asks that state for the next step through fetchCardInfo. Any failure along the
         * way sets NotConnected.
         */
        override fun doConnect(): LiveData<Operation<ReaderError, EnablementState>> {
            logger.logMessage("Deferred call from State: doConnect()")

            stateMachine.enterConnecting()

            return hardwareReader
                .connectToDevice(scanData)
                .flatMapSuccess {
                    // Runs only after the connection succeeds. Its ReaderInfo is what every later
                    // state carries.
                    hardwareReader.getInfo()
                }
                .flatMapSuccess { readerInfo ->
                    stateMachine.enterEnablementTokenProcess(readerInfo)
                    // Reads mState after the line above replaced it, so the ReaderStartState
                    // handles this call.
                    stateMachine.mState.fetchCardInfo()
                }
                .peekError {
                    stateMachine.enterNotConnected()
                }
                .peekError { logger.logMessage("Completing doConnect with Error: $it") }
                .untilComplete()
        }

        /**
         * Enters PIN entry for the deferred result's mode and resumes the reader through
         * proceed(). The RequestingPinState then handles the chip result. This chain has no
         * recovery state on error.
         */
        override fun doContinueWithEmvPin(
            readerInfo: ReaderInfo, transactionRequest: TransactionRequest, pinResult: ReadCardResult.Emv.DeferredResult
        ): LiveData<Operation<ReaderError, ReaderState>> {
            stateMachine.enterRequestPin(readerInfo, transactionRequest, pinResult.mode)
            return pinResult.proceed().flatMapSuccess { chipResult ->
                stateMachine.mState.handleCardResult(chipResult)
            }
        }

        /**
         * Forwards the token to the hardware without changing state.
         */
        override fun doConfigureEnablementToken(token: String): LiveData<Operation<ReaderError, Unit>> {
            logger.logMessage("Deferred call from State: doConfigureEnablementToken()").withChild { logEnablementTokenCall() }
            return hardwareReader.updateEnablementToken(token)
        }

        /**
         * Returns an app-selection result right away. The hardware is not called.
         */
        override fun doCompleteWithMustSelectEmvApp(availableApps: List<EmvApplication>): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doCompleteWithMustSelectEmvApp()").withChild { logAvailableAppsCall(availableApps)}

            logger.logMessage("Completing doCompleteWithMustSelectEmvApp with success")

            // Drawn before the lambda is built, so the result carries a fixed sequence number. The
            // lambda reads mState only when the caller picks an app.
            val sequence = sequenceSource.next()
            return MutableLiveData(
                Operation.Success(
                    ReaderState.EmvAppSelectionState(sequence, availableApps) { emvApp ->
                        stateMachine.mState.selectEmvApplication(emvApp)
                    }
                )
            )
        }

        /**
         * Continues EMV with the chosen app. On success chip processing is set before
         * processContactless reads mState. On error the state goes to NotConnected for a lost link
         * and to ConnectedIdle otherwise.
         */
        override fun doSelectEmvApp(
            readerInfo: ReaderInfo, transactionRequest: TransactionRequest, emvApp: EmvApplication
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doSelectEmvApp()").withChild {
                logSelectEmvCall(readerInfo,transactionRequest,emvApp)
            }

            stateMachine.enterBusy()

            return hardwareReader
                .continueEmvProcessWithApp(emvApp)
                .peekSuccess {
                    stateMachine.enterChipProcess(readerInfo, transactionRequest)
                }.peekSuccess {
                    logger.logMessage("Completing doSelectEmvApp with success")
                }.flatMapSuccess { readerResult ->
                    stateMachine.mState.processContactless(readerResult)
                }.peekError { error ->
                    when (error.type) {
                        ReaderErrorType.ConnectionError -> stateMachine.enterNotConnected()
                        else -> stateMachine.enterConnectedIdle(readerInfo)
                    }
                }.peekError {
                    logger.logMessage("Completing doSelectEmvApp with error: $it")
                }.untilComplete()


        }

        /**
         * Asks the reader for a PIN on a swiped card while RequestingPinState wraps a
         * swipe-processing state.
         */
        override fun doContinueWithSwipePin(
            readerInfo: ReaderInfo,
            transactionRequest: TransactionRequest,
            card: CardData.SwipeCardData,
            dateTime: DateTime
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doContinueWithSwipePin()").withChild {
                logSwipeCardCall(readerInfo, card, transactionRequest)
            }
            stateMachine.enterRequestPin(readerInfo, transactionRequest, ReadMode.Swipe)
            return hardwareReader
                .requestSwipePin(ReadCardResult.SwipeCardRead(card, dateTime))
                .flatMapSuccess { readCardResult ->
                    stateMachine.mState.handleCardResult(readCardResult)
                }.flatMapError { error ->
                    when (error.type) {
                        // If the reader cannot take a PIN, the same swipe is handled without one.
                        // Other errors pass through without a state change here.
                        ReaderErrorType.PinNotSupported ->
                            stateMachine.mState.handleCardResult(ReadCardResult.SwipeCardRead(card, dateTime))
                        else -> MutableLiveData(Operation.Error(error))
                    }
                }.peekSuccess {
                    logger.logMessage("Completing doContinueWithSwipePin with success")
                }.peekError {
                    logger.logMessage("Completing doContinueWithSwipePin with error: $it")
                }.untilComplete()
        }

        /**
         * Same as doContinueWithEmvPin, except that the resumed result goes to processCard rather
         * than handleCardResult, and each outcome is logged.
         */
        override fun doCompleteWithChipPin(
            readerInfo: ReaderInfo,
            transactionRequest: TransactionRequest,
            pinResult: ReadCardResult.Emv.DeferredResult
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doCompleteWithChipPin()").withChild { logChipPinCall(readerInfo,transactionRequest,pinResult) }
            stateMachine.enterRequestPin(readerInfo, transactionRequest, pinResult.mode)
            logger.logMessage("Proceeding PIN request to HardwareReader")
            return pinResult.proceed().flatMapSuccess { chipCardReadResult ->
                stateMachine.mState.processCard(chipCardReadResult)
            }.peekSuccess {
                logger.logMessage("Completing doCompleteWithChipPin with success")
            }.peekError {
                logger.logMessage("Completing doCompleteWithChipPin with error: $it")
            }
        }

        /**
         * Returns a result that asks the caller for an online authorization. The caller's server
         * reply is handed to authorizeOnline on whatever state is current when the lambda runs.
         */
        override fun doCompleteWithMustGoOnline(
            card: CardData,
            transactionRequest: TransactionRequest,
            dateTime: DateTime
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doCompleteWithMustGoOnline()").withChild { logCardTransactionCall(card, transactionRequest) }
            logger.logMessage("Completing doCompleteWithMustGoOnline with success")

            val sequence = sequenceSource.next()
            return MutableLiveData(
                Operation.Success(
                    ReaderState.OnlineResultState(sequence, card, dateTime) { readerResponse ->
                        stateMachine.mState.authorizeOnline(card, readerResponse)
                    }
                )
            )
        }

        /**
         * Final approval. The reader is set to ConnectedIdle before the CardState is built, so
         * that state change draws a sequence number first and the CardState gets the next one.
         */
        override fun doCompleteWithCardDecisionApproved(
            readerInfo: ReaderInfo,
            card: CardData
        ): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doCompleteWithCardDecisionApproved()").withChild {
                logCardCall(card,readerInfo)
            }

            logger.logMessage("Completing doCompleteWithCardDecisionApproved with success")
            stateMachine.enterConnectedIdle(readerInfo)
            return MutableLiveData(
                Operation.Success(
                    ReaderState.VersionedReaderState.CardState(
                        sequenceSource.next(),
                        card
                    )
                )
            )
        }

        /**
         * Final decline. encryptedValueData may be null, as in the NFC decline path, and is passed
         * into the ReaderResultState unchanged.
         */
        override fun doCompleteWithCardDecisionDeclined(readerInfo: ReaderInfo,encryptedValueData: EncryptedCardData?): LiveData<Operation<ReaderError, ReaderState>> {
            logger.logMessage("Deferred call from State: doCompleteWithCardDecisionDeclined()").withChild { logCardDecisionCall(readerInfo)}
            logger.logMessage("Completing doCompleteWithCardDecisionDeclined with success")
            stateMachine.enterConnectedIdle(readerInfo)
            return MutableLiveData(
                Operation.Success(
                    ReaderState.VersionedReaderState.ReaderResultState(
                        sequenceSource.next(),
                        encryptedValueData
                    )
                )
            )
        }

        /**
         * Sends terminal configuration to the reader. Success leads to the card-reading state, a
         * lost link to NotConnected, and any other error to ConnectedIdle.
         */
        override fun doPrepareForProcessing(
            readerInfo: ReaderInfo,
            readerConfiguration: TerminalConfig
        ): LiveData<Operation<ReaderError, Unit>> {
            logger.logMessage("Deferred call from State: doPrepareForProcessing()").withChild { logPrepareCall(readerInfo,readerConfiguration)}

            stateMachine.enterBusy()
            return hardwareReader.prepareForProcessing(readerConfiguration).peekSuccess {
                logger.logMessage("Completing doPrepareForProcessing with Success")
                stateMachine.enterPreparedForProcessing(readerInfo)
            }.peekError { error ->
                logger.logMessage("Completing doPrepareForProcessing with error: $error")
                when (error.type) {
                    ReaderErrorType.ConnectionError -> stateMachine.enterNotConnected()
                    else -> stateMachine.enterConnectedIdle(readerInfo)
                }
            }.untilComplete()
        }

        /**
         * Returns to idle without calling the hardware.
         */
        override fun doResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> {
            logger.logMessage("Deferred call from State: doResetToIdle()")
            logger.logMessage("Completing doResetToIdle with success")
            stateMachine.enterConnectedIdle(readerInfo)
            return MutableLiveData(Operation.Success.EmptySuccess())
        }

        /**
         * Stops EMV on the reader. As in doStopWaitingForCardAndResetToIdle, an error sets no
         * state here, so the Busy wrapper stays current.
         */
        override fun doStopEmvAndResetToIdle(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> {
            logger.logMessage("Deferred call from State: doStopEmvAndResetToIdle()").withChild { logStopEmvCall(readerInfo) }

            stateMachine.enterBusy()

            return hardwareReader
                .stopEmv()
                .peekSuccess {
                    stateMachine.enterConnectedIdle(readerInfo)
                }.peekSuccess {
                    logger.logMessage("Completing doStopEmvAndResetToIdle with success")
                }.peekError {
                    logger.logMessage("Completing doStopEmvAndResetToIdle with error: $it")
                }.untilComplete()
        }
        /**
         * Disconnects the hardware. Success sets NotConnected. A failure sets ConnectedIdle,
         * treating the reader as still linked.
         */
        override fun doDisconnect(readerInfo: ReaderInfo): LiveData<Operation<ReaderError, Unit>> {
            logger.logMessage("Deferred call from State: doDisconnect()").withChild { logDisconnectCall(readerInfo) }

            stateMachine.enterBusy()


            return hardwareReader
                .disconnect()
                .peekSuccess {
                    stateMachine.enterNotConnected()
                }.peekSuccess {
                    logger.logMessage("Completing doDisconnect with success")
                }.peekError {
                    stateMachine.enterConnectedIdle(readerInfo)
                }.peekError { error ->
                    logger.logMessage("Completing doDisconnect with error: $error")
                }.untilComplete()
        }

        /**
         * Thin wrappers used by mapReadCardResult so that every path into NFC or chip processing
         * goes through one call.
         */
        private fun continueWithNfcProcess(readerInfo: ReaderInfo, transactionRequest: TransactionRequest) {
            stateMachine.enterNfcProcess(readerInfo, transactionRequest)
        }

        private fun continueWithChipProcess(readerInfo: ReaderInfo, transactionRequest: TransactionRequest) {
            stateMachine.enterChipProcess(readerInfo, transactionRequest)
        }

    }

    /**
     * Like every public method below, this only logs and hands off to the current state, here its
     * connectReader(). What happens depends on which state is current.
     */
    override fun disconnect(): LiveData<Operation<ReaderError, Unit>> {
        logger.logMessage("Requested: disconnect()").withChild { logDisconnectDeferred() }
        return stateMachine.mState.connectReader()
    }

    /**
     * Hands off to the current state's fetchDeviceInfo(). Only the state decides whether doConnect
     * runs.
     */
    override fun connect(): LiveData<Operation<ReaderError, EnablementState>> {
        logger.logMessage("Requested: connect()").withChild { logConnectDeferred() }
        return stateMachine
            .mState
            .fetchDeviceInfo()
    }

    /**
     * Hands the configuration to the current state's configureReader().
     */
    override fun prepareForProcessing(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> {
        logger.logMessage("Requested: prepareForProcessing()").withChild { logPrepareDeferred(readerConfiguration) }
        return stateMachine.mState.configureReader(readerConfiguration)
    }

    /**
     * Hands off to the current state's startTransaction().
     */
    override fun nfcTryAgain(): LiveData<Operation<ReaderError, ReaderState>> {
        logger.logMessage("Requested: nfcTryAgain()").withChild { logNfcTryAgainDeferred() }
        return stateMachine.mState.startTransaction()
    }

    /**
     * Hands the request to the current state's submitTransaction().
     */
    override fun startWaitingCard(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, ReaderState>> {
        logger.logMessage("Requested: startWaitingCard()").withChild { logStartWaitingDeferred(transactionRequest) }
        return stateMachine.mState.submitTransaction(transactionRequest)
    }

    /**
     * Hands off to the current state's cancelTransaction().
     */
    override fun resetToIdle(): LiveData<Operation<ReaderError, Unit>> {
        logger.logMessage("Requested: resetToIdle()").withChild { logResetDeferred() }
        return stateMachine.mState.cancelTransaction()
    }

    /**
     * Holds the single current state. Each enter method builds a fresh state object from session,
     * actions and the given reader and transaction data, then installs it through setState.
     */
    private inner class ReaderStateMachine {

        /**
         * Always set by init before any access, so reads elsewhere never hit an uninitialised
         * lateinit.
         */
        lateinit var mState: MposReaderState

        /**
         * Declared before init, so it already exists when the first DisconnectedState receives it.
         */
        val actions = StateActions()


        /**
         * Every reader starts disconnected, which also posts that state's status right away.
         */
        init {
            enterNotConnected()
        }

        fun enterNotConnected() {
            logger.logMessage("Setting State: NotConnected")

            setState(
                DisconnectedState(actions)
            )
        }

        fun enterConnecting() {
            logger.logMessage("Setting State: Connecting")

            // mState is read as the argument before setState replaces it, so the connecting state
            // delegates to the state it replaces.
            setState(
                DeviceStatusState(
                    device = session,
                    continueDelegationTo = mState
                )
            )

        }

        fun enterPreparedForProcessing(readerInfo: ReaderInfo) {
            logger.logMessage("Setting State: PreparedForProcessing").withChild {
                logPreparedInfo(readerInfo)
            }

            // Card-reading state entered once processing has been prepared.
            setState(
                CardReadingState(
                    path = actions,
                    device = session,
                    readerInfo = readerInfo
                )
            )
        }

        fun enterConnectedIdle(readerInfo: ReaderInfo) {
            logger.logMessage("Setting State: ConnectedIdle").withChild {
                logConnectedIdleInfo(readerInfo)
            }

            setState(
                ConnectedIdleState(
                    path = actions,
                    session=session,
                    readerInfo = readerInfo
                )
            )
        }

        fun enterSwipeProcess(readerInfo: ReaderInfo, transactionRequest: TransactionRequest) {
            logger.logMessage("Setting State: SwipeProcess").withChild { logSwipeProcessInfo(readerInfo,transactionRequest)}
            setState(
                SwipeProcessingState(
                    path = actions,
                    device = session,
                    readerInfo = readerInfo,
                    transactionRequest = transactionRequest,
                    swipePinDecider = swipePinDecider
                )
            )
        }

        fun enterNfcProcess(readerInfo: ReaderInfo, transactionRequest: TransactionRequest) {
            logger.logMessage("Setting State: NfcProcess").withChild { logChipProcessInfo(readerInfo,transactionRequest)}
            setState(
                NfcProcessingState(
                    path = actions,
                    device = session,
                    readerInfo = readerInfo,
                    transactionRequest = transactionRequest
                )
            )
        }

        fun enterWaitingForCard(readerInfo: ReaderInfo, transactionRequest: TransactionRequest) {
            logger.logMessage("Setting State: WaitingForCard").withChild {
                logPinRequestInfo(readerInfo,transactionRequest)
            }

            setState(
                WaitingForCardState(
                    path = actions,
                    device = session,
                    readerInfo = readerInfo,
                    transactionRequest = transactionRequest
                )
            )

        }

        fun enterEnablementTokenProcess(readerInfo: ReaderInfo) {
            logger.logMessage("Setting State: EnablementTokenProcess").withChild {
                logSwipeWaitInfo(readerInfo)
            }

            setState(
                ReaderStartState (
                    path = actions,
                    readerInfo = readerInfo
                )
            )
        }

        fun enterChipProcess(
            readerInfo: ReaderInfo,
            transactionRequest: TransactionRequest
        ) {
            logger.logMessage("Setting State: ChipProcess").withChild { logIdleTransactionInfo(readerInfo, transactionRequest) }
            setState(
                EmvReadState(
                    path = actions,
                    session=session,
                    readerInfo = readerInfo,
                    transactionRequest = transactionRequest
                )
            )
        }

        fun enterBusy() {
            logger.logMessage("Setting State: Busy")
            // Wraps the state current at call time. Calling enterBusy twice nests one wrapper
            // inside another.
            setState(
                DelegatingState(mState)
            )
        }

        /**
         * The only place mState changes. It also advances the sequence counter and publishes the
         * new status.
         */
        fun setState(state: MposReaderState) {
            // The drawn value is discarded. It only keeps ReaderState sequence numbers moving past
            // each state change.
            sequenceSource.next()
            mState = state
            // postValue delivers on the main thread later. When several states are set before it
            // runs, as with Busy and then ConnectedIdle, observers may see only the last status.
            statusSource.postValue(mState.status)
        }

        /**
         * Builds the state that PIN entry wraps as previousState, chosen by the card's read mode,
         * and installs RequestingPinState.
         */
        fun enterRequestPin(readerInfo: ReaderInfo, transactionRequest: TransactionRequest, cardReadMode: ReadMode) {
            // The when must cover every ReadMode because its value is assigned. Chip wraps EMV
            // reading, Nfc wraps NFC processing, and Swipe wraps swipe processing with the PIN
            // decider.
            val requestingState: MposReaderState = when (cardReadMode) {
                ReadMode.Chip -> {
                    logger.logMessage("Setting State: RequestingChipPin")
                    EmvReadState(
                        path = actions,
                        session=session,readerInfo = readerInfo,
                        transactionRequest = transactionRequest
                    )
                }
                ReadMode.Nfc -> {
                    logger.logMessage("Setting State: RequestingNfcPin")
                    NfcProcessingState(
                        path = actions,
                        device = session,readerInfo = readerInfo,
                        transactionRequest = transactionRequest
                    )
                }
                ReadMode.Swipe -> {
                    logger.logMessage("Setting State: RequestingSwipePin")
                    SwipeProcessingState(
                        path = actions,
                        device = session,
                        readerInfo = readerInfo,
                        transactionRequest = transactionRequest,
                        swipePinDecider = swipePinDecider
                    )
                }
            }


            // Only the wrapper becomes mState. The inner state is not installed through setState
            // and draws no sequence number.
            setState(
                RequestingPinState(
                    path = actions,
                    device = session,
                    previousState = requestingState,
                    transactionRequest = transactionRequest
                )
            )

            logger.logMessage("Reader state").withChild {
                logConnectedReaderInfo(readerInfo)
            }
        }
    }

    /**
     * Omits the log factory and all state-machine data.
     */
    override fun toString(): String {
        return MposReader::class.simpleName +
                " (scanData=$scanData, hardwareReader=$hardwareReader, swipePinDecider=$swipePinDecider)"
    }
}

/**
 * Log helpers used only by this file. Each writes the values of one call or state change into the
 * child context of the caller's headline.
 */
private fun LogContext.logDisconnectDeferred() {
    logMessage("Deferring to current State")
}

private fun LogContext.logConnectDeferred() {
    logMessage("Deferring to current State")
}

private fun LogContext.logPrepareDeferred(config: TerminalConfig) {
    logPrefixed("ReaderConfiguration: ", config)
    logMessage("Deferring to current State")
}

private fun LogContext.logNfcTryAgainDeferred() { logMessage("Deferring to current State") }

private fun LogContext.logStartWaitingDeferred(transactionRequest: TransactionRequest){
    logPrefixed("TransactionRequest: ",transactionRequest)
    logMessage("Deferring to current State")
}


private fun LogContext.logResetDeferred() {
    logMessage("Deferring to current State")
}

private fun LogContext.logSwipeWaitInfo(readerInfo: ReaderInfo) {
    logPrefixed("ReaderInfo: ",readerInfo)
}

private fun LogContext.logConnectedReaderInfo(readerInfo: ReaderInfo) {
    logPrefixed("ReaderInfo: ",readerInfo)
}

private fun LogContext.logPinRequestInfo(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest
) {
    logPrefixed("ReaderInfo: ", readerInfo)
    logPrefixed("TransactionRequest",transactionRequest)
}

private fun LogContext.logPreparedInfo(readerInfo: ReaderInfo) {
    logPrefixed("ReaderInfo: ",readerInfo)
}

private fun LogContext.logChipProcessInfo(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest
) {
    logPrefixed("ReaderInfo: ",readerInfo)
    logPrefixed("TransactionRequest", transactionRequest)
}

private fun LogContext.logIdleTransactionInfo(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest
) {
    logPrefixed("ReaderInfo: ",readerInfo)
    logPrefixed("TransactionRequest",transactionRequest)
}

private fun LogContext.logConnectedIdleInfo(readerInfo: ReaderInfo) {
    logPrefixed("ReaderInfo: ",readerInfo)
}

private fun LogContext.logSwipeProcessInfo(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest
){
    logPrefixed("ReaderInfo: ", readerInfo)
    logPrefixed("TransactionRequest",transactionRequest)
}

/**
 * The token itself is never written. The log shows only a fixed mask.
 */
private fun LogContext.logEnablementTokenStart() {
    logValue("EnablementToken", "****")
}

private fun LogContext.logChipPinCall(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest,
    pinResult: ReadCardResult.Emv.DeferredResult
) {
    logPrefixed("readerInfo: ", readerInfo)
    logPrefixed("transactionRequest: ",transactionRequest)
    logPrefixed("pinResult: ",pinResult)
}

private fun LogContext.logOnlineChipCall(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest,
    readerResponse: ServerResponse
) {
    logPrefixed("ReaderInfo: ", readerInfo)
    logPrefixed("TransactionRequest",transactionRequest)
    logValue("readerResponse", readerResponse)
}

private fun LogContext.logAvailableAppsCall(availableApps: List<EmvApplication>) {
    logPrefixed("AvailableApps: ",availableApps)
}

/**
 * Same masking as logEnablementTokenStart. The token passed to doConfigureEnablementToken is not
 * written.
 */
private fun LogContext.logEnablementTokenCall() {
    logValue("token: ", "****")
}

private fun LogContext.logDisconnectCall(readerInfo: ReaderInfo) {
    logPrefixed("ReaderInfo: ",readerInfo)
}

private fun LogContext.logCardTransactionCall(
    card: CardData,
    transactionRequest: TransactionRequest
) {
    logValue("card: ", card)
    logPrefixed("transactionRequest: ",transactionRequest)
}

private fun LogContext.logCardCall(
    card: CardData,
    readerInfo: ReaderInfo
) {
    logValue("card: ", card)
    logPrefixed("readerInfo: ",readerInfo)
}

private fun LogContext.logCardDecisionCall(readerInfo: ReaderInfo) {
    logPrefixed("readerInfo: ", readerInfo)
}

private fun LogContext.logPrepareCall(
    readerInfo: ReaderInfo,
    readerConfiguration: TerminalConfig
) {
    logPrefixed("ReaderInfo: ",readerInfo)
    logPrefixed("ReaderConfiguration", readerConfiguration)
}

private fun LogContext.logStartWaitingInfo(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest
) {
    logPrefixed("readerInfo: ", readerInfo)
    logPrefixed("transactionRequest: ",transactionRequest)
}

private fun LogContext.logStartWaitingCall(readerInfo: ReaderInfo, transactionRequest: TransactionRequest) {
    logPrefixed("ReaderInfo: ",readerInfo)
    logPrefixed("TransactionRequest", transactionRequest)
}

private fun LogContext.logOnlineResponseCall(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest,
    readerResponse: ServerResponse
) {
    logPrefixed("ReaderInfo: ", readerInfo)
    logPrefixed("TransactionRequest",transactionRequest)
    logPrefixed("readerResponse", readerResponse)
}

private fun LogContext.logStartEmvCall(readerInfo: ReaderInfo, transactionRequest: TransactionRequest) {
    logPrefixed("ReaderInfo: ", readerInfo)
    logPrefixed("TransactionRequest",transactionRequest)
}

private fun LogContext.logSelectEmvCall(
    readerInfo: ReaderInfo,
    transactionRequest: TransactionRequest,
    emvApp: EmvApplication
) {
    logPrefixed("ReaderInfo: ", readerInfo)
    logPrefixed("TransactionRequest",transactionRequest)
    logPrefixed("EmvAPP", emvApp)
}

private fun LogContext.logStopEmvCall(readerInfo: ReaderInfo) {
    logPrefixed("ReaderInfo: ", readerInfo)
}

private fun LogContext.logSwipeCardCall(
    readerInfo: ReaderInfo,
    card: CardData.SwipeCardData,
    transactionRequest: TransactionRequest
) {
    logPrefixed("readerInfo: ",readerInfo)
    logValue("card: ", card)
    logPrefixed("transactionRequest: ", transactionRequest)
}
