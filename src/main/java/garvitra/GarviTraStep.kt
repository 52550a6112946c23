/*
 * Runs the online stage of a card transaction by sending the card from the reader's online-result
 * state to the processor and feeding the processor's response, or its error, back to the reader
 * through continueWithOnlineResult. Every stage is LiveData of Operation values, chained with
 * flatMapError and flatMapSuccess and merged in MediatorLiveData. After a processor error the
 * reader is still continued, and the error type alone decides the outcome. After processor
 * success, a reader error starts a reversal through confirm, while a reader success leads to a
 * disconnect or to an offline decline, depending on the final reader state.
 */
package garvitra

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.livedata.*
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.reader.info.ReaderInfo
import app.reader.viewmodel.CardReaderViewModel
import app.state.ReaderState
import app.state.ReaderState.EmvAppSelectionState
import app.state.ReaderState.VersionedReaderState.CardState
import app.state.ReaderState.VersionedReaderState.ReaderResultState
import app.state.ReaderState.OnlineResultState
import app.transaction2.CardTransactionConfirmation
import app.transaction3.TransactionProcessorResult
import app.transaction5.GarviTraCompleted
import app.transaction5.OnlineProcessor
import app.transaction5.TransactionOutcome
import com.ixvaza.reader.model.card.CardData
import reader.config.ConfigurableReader
import operation.*
import payment.transaction.FailureReason
import payment.transaction.ReaderError
import reader.error.ReaderErrorType
import reader.error.ReaderError as ReaderFailure

class GarviTraStep(
    private val txProcessor: CardReaderViewModel,
    private val configurableReader: ConfigurableReader,
    private val readerResult: ReaderState.OnlineResultState,
    private val readerInfo: ReaderInfo,
    override val confirmation: CardTransactionConfirmation,
    logContextFactory: LogContextFactory
    ) : OnlineProcessor {

    private val logContext = logContextFactory.createForLevel("GarviTraStep", LogLevel.Info, "------------------")

    /**
     * The card is read once, at construction, from the online-result state.
     */
    private val card: CardData = readerResult.card
    /**
     * Being a custom getter, every read calls processCard again and builds a fresh chain, so each
     * caller starts its own processing run.
     */
    override val result get() = txProcessor.processCard(card, configurableReader.reader.session, readerInfo)
        .flatMapError { handleProcessError(it) }
        .flatMapSuccess { onProcessResultEvent(it) }
        .peekOperation { logContext.logValue("Completed:", it) }

    override fun isReady(): Boolean = false

    override fun toString(): String = javaClass.kotlin.simpleName.toString()

    /**
     * The reader is continued with the error's reader response even though processing failed, so
     * the reader can finish its flow before the outcome is reported.
     */
    private fun handleProcessError(error: ReaderError): LiveData<Operation<TransactionOutcome, TransactionProcessorResult>> {
        logContext.start("OnProcessError") {
            withLowerChild { logMessage("Error: $error") }
        }
        val liveResult = MediatorLiveData<Operation<TransactionOutcome, TransactionProcessorResult>>()
        val readerContinueResult = readerResult.continueWithOnlineResult(error.readerResponse)
        liveResult.addSource(readerContinueResult, FunctionObserver { result ->
            logContext.start("ContinueWithOnlineResult Emitted") {
                withLowerChild {
                    logValue("Operation:", result)
                }
            }
            // Loading emissions are skipped, and any other result, success or error, leads to the
            // same outcome, because the outcome depends only on the original processor error.
            if (result !is Operation.Loading)
                // Each ReaderError kind maps to one outcome; for example, a DeviceError becomes
                // declineUnableToGoOnline with the error's message.
                liveResult.value = when (error) {
                    is ReaderError.DetailedError -> Operation.Error(TransactionOutcome.MessageOutcome(error.code, error.detail, configurableReader, error.message))
                    is ReaderError.ValidationError -> Operation.Error(TransactionOutcome.DeclinedOutcome.declineServerError(configurableReader, error.message))
                    is ReaderError.ResponseError -> Operation.Error(TransactionOutcome.DeclinedOutcome.declineInvalidData(configurableReader, error.message))
                    is ReaderError.ProtocolError -> Operation.Error(TransactionOutcome.DeclinedOutcome.declineUnauthorized(configurableReader, error.message))
                    is ReaderError.DeviceError -> Operation.Error(TransactionOutcome.DeclinedOutcome.declineUnableToGoOnline(configurableReader, error.message))
                }
        })
        return liveResult
    }

    private fun reverseOnReaderResult(result: ReaderFailure): LiveData<ReverseResult> {
        logContext.logMessage("readerContinueResult.error: reversing Operation")
        return buildReversal(result)
    }

    /**
     * The reader is continued with the processor's response, and that continuation is split: its
     * error values drive a reversal, and its success values drive readerFinalResultEvent.
     */
    private fun onProcessResultEvent(result: TransactionProcessorResult): LiveData<Operation<TransactionOutcome, GarviTraCompleted>> {
        logContext.start("OnProcessResult") {
            withLowerChild {
                logValue("Result:", result)
            }
        }
        val liveResult = MediatorLiveData<Operation<TransactionOutcome, GarviTraCompleted>>()
        val readerContinueResult = readerResult.continueWithOnlineResult(result.readerResponse)
        val readerContinueCompleted = readerContinueResult.errorValues()
        // With switchMap, a new reader error replaces the reversal still being observed with a new
        // one.
        val readerErrorReversal = readerContinueCompleted.switchMap { reverseOnReaderResult(it) }
        liveResult.addSource(readerErrorReversal, FunctionObserver { voidResult ->
            val (transactionOp, originalResult) = voidResult
            // Nothing is emitted while the reversal is still loading, so callers see a single
            // final error.
            if (transactionOp is Operation.Loading) {
                logContext.logMessage("Reversing Operation")
                return@FunctionObserver
            }
            logContext.start("Operation Reversed") {
                withLowerChild {
                    logPrefixed("Result:", transactionOp)
                }
            }
            // The outcome depends only on the reader error type, not on whether the reversal
            // succeeded: HardwareCanceled gives declineHardware, and every other type gives
            // declineCancelled.
            val result = when (originalResult) {
                ReaderErrorType.HardwareCanceled -> TransactionOutcome.DeclinedOutcome.declineHardware(configurableReader)
                else -> TransactionOutcome.DeclinedOutcome.declineCancelled(configurableReader)
            }
            liveResult.value = Operation.Error(result)
        })
        // Each reader success state is switched into readerFinalResultEvent together with the
        // original processor result.
        liveResult.forwardTo(
            readerContinueResult.successValues()
                .switchMap { readerFinalResultEvent(result, it) }
        )

        return liveResult
    }

    /**
     * For EmvAppSelectionState and OnlineResultState the returned LiveData gets no source, so it
     * never emits anything for those states.
     */
    private fun readerFinalResultEvent(result: TransactionProcessorResult, readerState: ReaderState): LiveData<Operation<TransactionOutcome, GarviTraCompleted>> {
        val returnValue = MediatorLiveData<Operation<TransactionOutcome, GarviTraCompleted>>()
        when (readerState) {
            is EmvAppSelectionState -> {
                //nop
            }
            is OnlineResultState -> {
                //nop
            }
            is CardState -> {
                // A successful disconnect completes the transaction with the processor data and
                // the card from the reader state, and a failed disconnect becomes a ServerError
                // decline with its message.
                val transactionAckSignal = txProcessor.disconnect()
                returnValue.addSource(transactionAckSignal.successValues(),
                        FunctionObserver {
                            returnValue.value = Operation.Success(
                                    GarviTraCompleted(result.data, readerState.card, confirmation, configurableReader.reader)
                            )
                        })
                returnValue.addSource(transactionAckSignal.errorValues(),
                        FunctionObserver {
                            returnValue.value = Operation.Error(
                                    TransactionOutcome.DeclinedOutcome(TransactionOutcome.DeclinedOutcome.DeclineReason.ServerError, configurableReader, it.message)
                            )
                        })
            }
            is ReaderResultState -> {
                // A chip decline is confirmed with the reader's encrypted result, and every
                // completed confirm becomes an offline decline.
                val op = txProcessor.confirm(
                        failureReason = FailureReason.ChipDecline,
                        encryptedCardData = readerState.result
                )
                returnValue.addSource(
                        op.completedOperations(),
                        FunctionObserver {
                            // The decline reason carries the confirm error's message only when
                            // confirm failed, and is null otherwise.
                            val reason = if (it is Operation.Error) it.error.message else null
                            returnValue.value = Operation.Error(
                                    TransactionOutcome.DeclinedOutcome.declineOffline(configurableReader, reason)
                            )
                        }
                )
            }
        }
        return returnValue
    }

    /**
     * The reversal confirms a chip decline without card data, and each confirm operation, Loading
     * included, is paired with the reader error type so the observer can choose the outcome.
     */
    private fun buildReversal(error: ReaderFailure): LiveData<ReverseResult> {
        return txProcessor.confirm(encryptedCardData = null, failureReason = FailureReason.ChipDecline).map { result ->
            ReverseResult(result, error.type)
        }
    }

}
