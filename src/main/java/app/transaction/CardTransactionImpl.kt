/*
 * Chains the transaction's steps through callbacks. Each step's LiveData is attached as a source
 * of the mState mediator; when a step's Operation succeeds, its value starts the next step, and an
 * error is mapped to a TransactionResult. Every attached source is kept in sources, so dropSources
 * can detach the current chain on a new device, a retry, an abort or a finish. currentStep tracks
 * the running step for abort. reader is set once a session yields a reader, so finish can pass the
 * final state through it.
 */
package app.transaction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.config4.ConfigProvider
import app.factory.TransactionFactory
import app.logging.LogContextFactory
import app.once.OnceValue
import app.payment.Confirmation
import app.payment.ReaderState
import app.payments.errors.AbortException
import app.payments.transaction.Reader
import app.payments.transaction.ReaderStatus
import app.reader.request.ReaderRequest
import app.reader.viewmodel.CardReaderViewModelFactory
import app.reader2.ReaderService
import app.state3.SequenceSource
import app.status.Readiness
import app.transaction2.TransactionResult
import app.transaction2.TransactionResult.DeclineResult.Declined.DeclinedOther
import app.transaction4.CardTransactionController
import app.transaction4.TransactionState
import app.transaction5.TransactionOutcome
import connection.warmup.SessionStore
import emv.result.ResultFactory
import operation.Operation
import payment.transaction.ConfigurableDevice
import payment.transaction.TransactionData
import reader.ConfigurableReader
import reader.error.ReaderError
import reader.error.ReaderErrorType

/**
 * Drives one card transaction through the steps that [transactionFactory] builds: device, reader
 * session, connect (and enablement token), prepare, read config with the connection warm-up, card
 * read with the EMV app choice, confirmation, the online step through the gateway and the result.
 * Each step's states go out through [state]; a step's error ends the transaction in an ErrorState.
 */
class CardTransactionImpl(
    private val transactionData: TransactionData,
    private val transactionService: ReaderService,
    private val paymentRepository: CardReaderViewModelFactory,
    private val configProvider: ConfigProvider,
    private val loggerFactory: LogContextFactory,
    private val transactionFactory: TransactionFactory,
    private val sessionStore: SessionStore,
    private val resultFactory: ResultFactory,
) : CardTransactionController {

    /**
     * Each created step gets versions.next(), which makes the versions handed to earlier steps
     * stale.
     */
    private val versions = SequenceSource()
    private var aborted = false
    /**
     * Steps get this lambda rather than the value, so steps built before an abort see the flag
     * turn true later.
     */
    private val isTxAborted = { aborted }

    /**
     * Every step source is attached to this mediator, including those whose values only start the
     * next step. A MediatorLiveData watches its sources only while it has an active observer, so
     * the chain advances only while state is observed.
     */
    private val mState = MediatorLiveData<TransactionState>()
    override val state: LiveData<TransactionState> = mState

    /**
     * Set to null in init, then mirrors the reader's status once connect has a reader.
     */
    private val mOutcome = MediatorLiveData<ReaderStatus?>()
    override val outcome: LiveData<ReaderStatus?> = mOutcome

    /** The step running now; one that is not ready cannot be aborted. */
    private var currentStep: Readiness? = null
    /**
     * Null until connect. While it is null, finish emits the final state directly and abort passes
     * null to createCardProcessor.
     */
    private var reader: Reader? = null
    /**
     * Holds every source attached through follow, so dropSources can detach them all at once.
     */
    private val sources = mutableListOf<LiveData<*>>()

    init {
        mOutcome.value = null
        // The first step gets the first version. Its content feeds state, and its alerts deliver
        // the device that starts the session.
        val holder = transactionFactory.createAbortableTransaction(isTxAborted, versions.next(), loggerFactory)
        currentStep = holder
        follow(holder.content) { mState.value = it }
        follow(holder.alerts) { onDevice(it) }
    }

    private fun onDevice(device: ConfigurableDevice) {
        // Detaches the first step's content and alerts, so further values from them are no longer
        // followed.
        dropSources()
        val session = transactionFactory.createReaderSession(transactionService, device.device, device.configuration)
        // Any session error becomes InvalidDevice, whatever the error holds.
        followOperation(session.results(), { fail(TransactionResult.InvalidDevice) }) { connect(it) }
    }

    private fun connect(configurableReader: ConfigurableReader) {
        reader = configurableReader.reader
        // This source is attached to mOutcome, not through follow, so dropSources leaves outcome
        // updates running.
        mOutcome.addSource(configurableReader.reader.status) { mOutcome.value = it }
        val step = transactionFactory.createConfigurableState(configurableReader)
        followOperation(step.connect(), { fail(it.toResult()) }) { connected ->
            val session = transactionFactory.createConnectSession(isTxAborted, versions.next(), connected, loggerFactory)
            // A session's results become states only when it requires enablement; otherwise
            // nothing is emitted between connect and prepare.
            if (session.requiresEnablement()) follow(session.getResults()) { mState.value = it }
            followOperation(session.connectState, { fail(it.toResult()) }) { prepare(it) }
        }
    }

    private fun prepare(configurableReader: ConfigurableReader) {
        val step = transactionFactory.createReaderHandler(configurableReader)
        // Set before following, so from here on abort checks this step's readiness.
        currentStep = step
        followOperation(step.results, { fail(it.readerError.toResult()) }) { requestReadConfig(it) }
    }

    private fun requestReadConfig(configurableReader: ConfigurableReader) {
        val step = transactionFactory.createConnectionWarmUp(isTxAborted, versions.next(), configurableReader, sessionStore, loggerFactory)
        currentStep = step
        // stepState uses follow, not followOperation, so its values keep reaching state until
        // dropSources.
        follow(step.stepState) { mState.value = it }
        // The result carries the reader, reader info and read config that the card read is built
        // from. An error is mapped from its readerError.
        followOperation(step.stepResults, { fail(it.readerError.toResult()) }) { result ->
            val read = transactionFactory.createReadTransaction(
                isTxAborted, versions.next(), result.configurableReader, result.readerInfo, result.readConfig,
                transactionData, loggerFactory
            )
            currentStep = read
            follow(read.state) { mState.value = it }
            followOperation(read.cardFlow, { fail(it.readerError.toResult()) }) {
                // The total comes from the read config that the card flow passes back, and confirm
                // hands it on to the confirmation flow.
                confirm(read = it.readerResult, configurableReader = it.configurableReader, readerInfo = it.readerInfo,
                    total = it.readConfig.transactionTotal)
            }
        }
    }

    private fun confirm(
        read: app.state.ReaderState.OnlineResultState, configurableReader: ConfigurableReader,
        readerInfo: app.reader.info.ReaderInfo, total: app.payment.model.TransactionTotal,
    ) {
        // Built with a fresh version and the transaction type from transactionData.
        val flow = transactionFactory.createReaderTransaction(
            isTxAborted, versions.next(), configurableReader, read, readerInfo, total, transactionData.type, loggerFactory
        )
        startConfirmation(flow)
    }

    /**
     * Kept apart from confirm so a recoverable error can restart this step alone with a cloned
     * flow.
     */
    private fun startConfirmation(flow: app.payment.ReaderViewModel) {
        currentStep = flow
        follow(flow.events) { mState.value = it }
        // Errors here are reader states, not a ReaderError. Only a MessageState can be retried;
        // any other error ends as TransactionRejected.
        followOperation(flow.status, { error ->
            when (error) {
                // A card brand the confirmation cannot use: the host may confirm again on a fresh flow.
                is ReaderState.MessageState -> {
                    // Example: with versions.last at 7, OnceValue gets 8, and the cloned flow gets
                    // 9 when the retry runs.
                    val version = versions.next()
                    // The retry detaches the failed flow's sources before following the clone, so
                    // the old flow's events no longer reach state.
                    mState.value = TransactionState.RecoverableErrorState(
                        isTxAborted, TransactionResult.InvalidParameter(error.message),
                        OnceValue(version) { dropSources(); startConfirmation(error.cloneConfirmationStep(versions.next())) },
                        loggerFactory
                    )
                }
                else -> fail(TransactionResult.TransactionRejected)
            }
        }) { online(it) }
    }

    private fun online(confirmation: Confirmation) {
        // The cached auth token goes to configProvider before the gateway request is built.
        configProvider.onTokenReceived(confirmation.confirmation.authToken.getCachedToken())
        val request = ReaderRequest(
            confirmation.confirmation, confirmation.transactionTotal, confirmation.readerResult.dateTime, transactionData.type
        )
        val step = transactionFactory.createConfirmationTransaction(
            paymentRepository.createViewModel(request), confirmation.configurableReader, confirmation.readerResult,
            confirmation.readerInfo, confirmation.confirmation, loggerFactory
        )
        currentStep = step
        // A successful online step is turned into a final state by resultFactory and goes through
        // finish, the same path a failure takes.
        followOperation(step.result, { fail(it.toResult()) }) {
            finish(resultFactory.create(it.transactionResult, it.transactionCard, transactionData))
        }
    }

    @Throws(AbortException::class)
    override fun abort() {
        // Throws only when the running step reports not ready. With no step, null == false is
        // false and the abort goes ahead.
        if (currentStep?.isReady() == false) throw AbortException()
        // Set before the processor abort so that steps reading isTxAborted see it, and so that
        // finish skips the reader-result step.
        aborted = true
        dropSources()
        follow(transactionFactory.createCardProcessor(reader).abort()) {
            // Only a completed abort, Success or Error, ends the transaction, and it always ends
            // as Aborted; other values are ignored.
            if (it is Operation.Success || it is Operation.Error) fail(TransactionResult.Aborted)
        }
    }

    /**
     * Every failure path ends through finish with an ErrorState built from the result.
     */
    private fun fail(result: TransactionResult) = finish(TransactionState.ErrorState(result, null))

    /** A final state goes out once the reader, if there is one, has been left idle and disconnected. */
    private fun finish(end: TransactionState) {
        dropSources()
        val connected = reader
        // With no reader, or after an abort, the final state goes out at once without calling
        // createReaderResult.
        if (connected == null || aborted) {
            mState.value = end
            return
        }
        // The value emitted is the one this step produces from end, not end itself. Each value
        // detaches sources again before it is emitted.
        follow(transactionFactory.createReaderResult(end, connected).toLiveData()) {
            dropSources()
            mState.value = it
        }
    }

    private fun <T> follow(source: LiveData<T>, onValue: (T) -> Unit) {
        sources.add(source)
        // Null values are dropped, so a LiveData that starts as null does not advance the chain.
        mState.addSource(source) { if (it != null) onValue(it) }
    }

    /** Follows a step's operation until it completes; Loading is skipped. */
    private fun <E, T> followOperation(source: LiveData<Operation<E, T>>, onError: (E) -> Unit, onSuccess: (T) -> Unit) =
        follow(source) {
            // On completion the source is detached before the callback runs, so a later value from
            // the same LiveData cannot start the next step twice.
            when (it) {
                is Operation.Success -> { mState.removeSource(source); sources.remove(source); onSuccess(it.getValue()) }
                is Operation.Error -> { mState.removeSource(source); sources.remove(source); onError(it.error) }
                else -> {}
            }
        }

    private fun dropSources() {
        // Only sources added through follow are removed; the reader status source on mOutcome
        // stays.
        sources.forEach { mState.removeSource(it) }
        sources.clear()
    }

    /**
     * Example: PinTimeout maps to TimeoutPin. An unlisted type maps to OtherReadError with the
     * message, or with the type name when the message is null.
     */
    private fun ReaderError.toResult(): TransactionResult = when (type) {
        ReaderErrorType.Timeout -> TransactionResult.TransactionTimeoutResult.TimeoutCard
        ReaderErrorType.PinTimeout -> TransactionResult.TransactionTimeoutResult.TimeoutPin
        ReaderErrorType.CardMustBeInserted -> TransactionResult.ActionRequired.CardMustBeInserted
        ReaderErrorType.MustRemoveCard -> TransactionResult.ActionRequired.MustRemoveCard
        ReaderErrorType.ManualPairingRequired -> TransactionResult.PairingResult.ManualPairingRequired
        ReaderErrorType.ConnectionError -> TransactionResult.PairingResult.ConnectionFailed(message)
        ReaderErrorType.ConfigurationError, ReaderErrorType.ConfigurationInvalid -> TransactionResult.ConfigurationError
        // Software, hardware and PIN cancels all end as Aborted, the same result abort gives.
        ReaderErrorType.SoftwareCanceled, ReaderErrorType.HardwareCanceled, ReaderErrorType.PinCanceled -> TransactionResult.Aborted
        ReaderErrorType.Terminated -> TransactionResult.DeclineResult.Terminated
        ReaderErrorType.DecimalNotSupported -> TransactionResult.CurrencyExponentNotSupported
        // These decline reasons keep the error's message.
        ReaderErrorType.FallbackRequired -> DeclinedOther(DeclinedOther.DeclineReason.DoFallback, message)
        ReaderErrorType.NfcTryAgain -> DeclinedOther(DeclinedOther.DeclineReason.NfcTryAgain, message)
        ReaderErrorType.PleaseSeePhone -> DeclinedOther(DeclinedOther.DeclineReason.SeePhone, message)
        ReaderErrorType.EmvCardBlocked -> DeclinedOther(DeclinedOther.DeclineReason.EmvCardBlocked, message)
        ReaderErrorType.EmvDeclined, ReaderErrorType.EmvTxRefused -> DeclinedOther(DeclinedOther.DeclineReason.OfflineDeclined, message)
        else -> TransactionResult.ReadError.OtherReadError(message ?: type.name)
    }

    /**
     * A message outcome becomes DeclinedOnline with its three texts. A decline keeps its detail
     * and has its reason mapped below.
     */
    private fun TransactionOutcome.toResult(): TransactionResult = when (this) {
        is TransactionOutcome.MessageOutcome -> TransactionResult.DeclineResult.Declined.DeclinedOnline(title, detail, description)
        is TransactionOutcome.DeclinedOutcome -> DeclinedOther(
            when (reason) {
                TransactionOutcome.DeclinedOutcome.DeclineReason.InvalidData -> DeclinedOther.DeclineReason.InvalidData
                TransactionOutcome.DeclinedOutcome.DeclineReason.ServerError -> DeclinedOther.DeclineReason.ServerError
                TransactionOutcome.DeclinedOutcome.DeclineReason.Unauthorized -> DeclinedOther.DeclineReason.Unauthorized
                TransactionOutcome.DeclinedOutcome.DeclineReason.OfflineDeclined -> DeclinedOther.DeclineReason.OfflineDeclined
                // Both HardwareDeclined and Cancelled map to HardwareCancelled.
                TransactionOutcome.DeclinedOutcome.DeclineReason.HardwareDeclined -> DeclinedOther.DeclineReason.HardwareCancelled
                TransactionOutcome.DeclinedOutcome.DeclineReason.UnableToGoOnline -> DeclinedOther.DeclineReason.UnableToGoOnline
                TransactionOutcome.DeclinedOutcome.DeclineReason.Cancelled -> DeclinedOther.DeclineReason.HardwareCancelled
            },
            detail
        )
    }
}
