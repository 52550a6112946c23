/*
 * Waits for a card through the reader's EMV flow, which is configured once from the read settings
 * and transaction data, and turns the reader outcome into a card-waiting result. Reader errors
 * become StartWaitingCardStepError values, and an online result completes the flow as a success.
 * When the reader asks for application selection, a SelectEmvAppState is published on state. The
 * returned stream then stays pending until the selection callback runs. That callback sends the
 * choice back to the reader and resolves the reader's answer the same way, so repeated selection
 * prompts follow one path.
 */
package app.cardflow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.emv2.EmvApplication
import app.livedata.forwardTo
import app.logging.LogContextFactory
import app.once.OnceFunction
import app.payments.transaction.TransactionRequest
import reader.config.ConfigurableReader
import app.reader.info.ReaderInfo
import readmode.ReadMode
import app.state.ReaderState
import app.state3.ReaderVersion
import app.transaction2.ReadConfig
import app.transaction4.TransactionState
import operation.Operation
import operation.flatMapSuccess
import operation.recoverErrorWith
import payment.transaction.TransactionData
import reader.error.ReaderError

class EmvCardStep(
    private val mIsTxAborted: () -> Boolean,
    private val version: ReaderVersion,
    private val configurableReader: ConfigurableReader,
    private val readerInfo: ReaderInfo,
    private val readConfig: ReadConfig,
    private val txData: TransactionData,
    private val logContextFactory: LogContextFactory
) : CardWaitingSource {

    private val results = MutableLiveData<TransactionState>()

    /**
     * Built once at construction: every listed read mode is enabled, and the request carries the
     * transaction type, insertion status, timeout, extra card data options and only the net part
     * of the total as amount.
     */
    private val builtConfig = TransactionRequest.Builder().apply {
        readConfig.readModes.forEach { readMode ->
            when (readMode) {
                ReadMode.Swipe -> enableSwipe()
                ReadMode.Nfc -> enableNfc()
                ReadMode.Chip -> enableChip()
            }
        }
        setTransactionType(txData.type)
        setCardInsertionStatus(readConfig.cardInsertionStatus)
        setTimeout(readConfig.timeoutInMills)
        withOptions(readConfig.additionalCardData)
        setAmount(readConfig.transactionTotal.net)
    }.build()

    override val state: LiveData<TransactionState>
        get() = results

    /**
     * Always ready, since this step has no precondition to wait for.
     */
    override fun isReady(): Boolean = true

    /**
     * Each read calls emvFlow again and builds a new mapped stream, rather than returning a shared
     * one.
     */
    override val cardFlow: LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>
        get() {
            val errorMapFlow = configurableReader.cardSource.emvFlow(builtConfig).recoverErrorWith (::toErrorItem)
            return errorMapFlow.flatMapSuccess (::resolveWaitResult)
        }

    private fun resolveWaitResult(
        result: ReaderState
    ): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> {
        // An online result completes at once, an app selection request defers to
        // startAppSelection, and any other reader state throws IllegalStateException inside the
        // mapping.
        return when (result) {
            is ReaderState.OnlineResultState -> MutableLiveData(
                Operation.Success(
                    StartCardWaitingResult(
                        configurableReader = configurableReader,
                        readerResult = result,
                        readerInfo = readerInfo,
                        readConfig = readConfig
                    )
                )
            )

            is ReaderState.EmvAppSelectionState -> startAppSelection(result)
            else -> throw IllegalStateException("not valid wait card result: $result")
        }
    }

    private fun toErrorItem(
        readerError: ReaderError,
    ): Operation.Error<StartWaitingCardStepError, ReaderState> =
        Operation.Error(StartWaitingCardStepError(readerError, configurableReader, readerInfo, readConfig))

    fun startAppSelection(
        appSelectionState: ReaderState.EmvAppSelectionState
    ): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> {
        val selectResult = MediatorLiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>()

        val selectEmvApp = TransactionState.SelectEmvAppState(
            mIsTxAborted,
            appSelectionState.availableEmvApps,
            OnceFunction(version) { selectedApp ->
                onAppSelected(appSelectionState, selectResult, selectedApp)
            },
            logContextFactory,
        )
        // postValue delivers on the main thread, so state observers see the selection prompt
        // asynchronously and see only the latest of several quick posts.
        results.postValue(selectEmvApp)

        return selectResult
    }

    private fun onAppSelected(
        emvApps: ReaderState.EmvAppSelectionState,
        target: MediatorLiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>>,
        selectedApp: EmvApplication
    ) {
        // This uses the same error and result mapping as cardFlow, so a further selection request
        // from the reader re-enters startAppSelection.
        val chainedFlow = emvApps.selectEmvApp(selectedApp).recoverErrorWith (::toErrorItem)
        val errorMapFlow = chainedFlow.flatMapSuccess (::resolveWaitResult)
        target.forwardTo(errorMapFlow)

    }

    override fun toString(): String {
        return EmvCardStep::class.simpleName + "(txData=$txData)"
    }

}
