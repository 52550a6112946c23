/*
 * Waits for a card through the card source's result flow and maps the reader outcome into a
 * card-waiting result, without EMV application selection. Reader errors become
 * StartWaitingCardStepError values that carry the reader, its info and the read settings. Only an
 * online result counts as success.
 */
package app.cardflow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import reader.config.ConfigurableReader
import app.reader.info.ReaderInfo
import app.state.ReaderState
import app.state3.ReaderVersion
import app.status.Readiness
import app.transaction2.ReadConfig
import app.transaction4.TransactionState
import operation.Operation
import operation.flatMapSuccess
import operation.recoverErrorWith
import reader.error.ReaderError

class StartCardWaitingStep(
    private val version: ReaderVersion,
    private val configurableReader: ConfigurableReader,
    private val readerInfo: ReaderInfo,
    private val readConfig: ReadConfig,
) : Readiness {

    private val results = MutableLiveData<TransactionState>()

    override fun isReady(): Boolean = true

    /**
     * Any state other than OnlineResultState, including an application selection request, throws
     * IllegalStateException.
     */
    fun resolveWaitResult(result: ReaderState): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> {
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
            else -> throw IllegalStateException("not valid wait card result: $result")
        }
    }

    fun toReaderError(error: ReaderError): Operation.Error<StartWaitingCardStepError, ReaderState> =
        Operation.Error(StartWaitingCardStepError(error, configurableReader, readerInfo, readConfig))

    /**
     * Builds a new mapped stream on every call from resultFlow, with errors passing through
     * toReaderError and successes through resolveWaitResult.
     */
    fun start(): LiveData<Operation<StartWaitingCardStepError, StartCardWaitingResult>> {
        val cardWaitFlow = configurableReader.cardSource.resultFlow.recoverErrorWith(::toReaderError)
        return cardWaitFlow.flatMapSuccess (::resolveWaitResult)
    }

}
