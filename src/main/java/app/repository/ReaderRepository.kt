/*
 * Drives the read-mode step of a transaction. Reading stepResults publishes a
 * ReadConfigRequiredState on stepState and returns a new result LiveData that starts at Loading.
 * When that state's provideReadConfigFn receives a ReadConfig, the session store is warmed up and
 * the reader's status LiveData is attached to the result. The first ReaderConnected status
 * completes the result with the configurable reader, its reader info and the config, while an
 * empty mode set completes it with an error.
 */
package app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import connection.warmup.SessionStore
import garvitra.FunctionObserver
import app.logging.LogContextFactory
import app.once.OnceFunction
import operation.Operation
import app.payments.transaction.ReaderStatus
import app.payments.transaction.ReaderStatus.ReaderConnected
import app.payments.transaction.ReaderStatus.ReaderDetected
import app.payments.transaction.ReaderStatus.ReaderIdle
import app.readmode.ReadModeViewModel
import app.readmode.RequireReadModeStepError
import app.readmode.RequireReadModeStepResult
import app.reader.ConfigurableReader
import app.state3.Version
import app.transaction4.TransactionState.ReadConfigRequiredState
import app.transaction2.ReadConfig
import reader.error.ReaderError
import reader.error.ReaderErrorType

internal class ReaderRepository(
    private val mIsTxAborted: () -> Boolean,
    private val version: Version,
    private val configurableReader: ConfigurableReader,
    private val connectionWarmUp: SessionStore,
    private val logContextFactory: LogContextFactory,
) : ReadModeViewModel {

    private val liveData: MutableLiveData<ReadConfigRequiredState> = MutableLiveData()
    override val stepState: LiveData<ReadConfigRequiredState> = liveData

    /**
     * Every access builds a new result and replaces the published state, and each state's callback
     * is bound to the result created by that same access.
     */
    override val stepResults: LiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>>
        get() {
            val operation = MediatorLiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>>()
            operation.value = Operation.Loading()
            liveData.value = ReadConfigRequiredState(
                isTxAborted = mIsTxAborted,
                provideReadConfigFn = OnceFunction(version) {
                    startRead(operation, it)
                }, logContextFactory)
            return operation
        }

    /**
     * Always reports ready, without checking the reader.
     */
    override fun isReady(): Boolean = true

    private fun startRead(
        operation: MediatorLiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>>,
        readConfig: ReadConfig
    ) {
        this.connectionWarmUp.warmUp()
        this.performRead(readConfig, operation)
    }

    /**
     * Idle and detected statuses leave the result at Loading and keep the source attached; a null
     * status throws NoWhenBranchMatchedException from the observer.
     */
    private fun onReaderStatus(operation: MediatorLiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>>, readConfig: ReadConfig, holderSource: LiveData<ReaderStatus>, status: ReaderStatus?) {
        when (status) {
            ReaderIdle -> {}
            is ReaderConnected -> {
                // postValue hands the success to the main thread asynchronously, unlike the error
                // in performRead, which is set synchronously.
                operation.postValue(
                    Operation.Success(
                        RequireReadModeStepResult(
                            configurableReader = configurableReader,
                            readerInfo = status.readerInfo!!,
                            readConfig = readConfig
                        )
                    )
                )
                // Removed once connected, so an idle or detected reader is followed until it
                // connects, and only that first connected status posts a result.
                operation.removeSource(holderSource)
            }
            is ReaderDetected -> {}
            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
    }

    fun performRead(
        readConfig: ReadConfig,
        operation: MediatorLiveData<Operation<RequireReadModeStepError, RequireReadModeStepResult>>
    ) {
        // An empty readModes set fails at once with ReaderTransactionRequestNotSupported, and no
        // status source is added, so the reader is never observed for this result.
        if (readConfig.readModes.isEmpty()) {
            operation.value =
                Operation.Error(RequireReadModeStepError(readerError = ReaderError(ReaderErrorType.ReaderTransactionRequestNotSupported, message = "Read config set is empty"), configurableReader = configurableReader))
        } else {
            val reader = configurableReader.reader
            val holderSource = reader.status

            // MediatorLiveData observes this source only while the result has an active observer,
            // so statuses are not handled until someone observes the returned result.
            operation.addSource(holderSource, FunctionObserver{
                this.onReaderStatus(operation, readConfig, holderSource, it)
            })
        }

    }

    override fun toString(): String = ReaderRepository::class.simpleName.toString()
}
