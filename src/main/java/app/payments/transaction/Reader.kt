package app.payments.transaction

import androidx.lifecycle.LiveData
import app.device2.Device
import app.emv.config.TerminalConfig
import app.state.EnablementState
import app.state.ReaderState
import operation.Operation
import reader.error.ReaderError

/**
 * A card reader as the transaction steps use it: its status, the device it runs on, and the
 * requests its current state accepts or refuses.
 */
interface Reader {
    /**
     * LiveData, so a new observer gets the latest status when it subscribes.
     */
    val status: LiveData<ReaderStatus>
    val session: Device

    fun connect(): LiveData<Operation<ReaderError, EnablementState>>

    fun disconnect(): LiveData<Operation<ReaderError, Unit>>

    fun prepareForProcessing(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>>

    fun nfcTryAgain(): LiveData<Operation<ReaderError, ReaderState>>

    /**
     * Answers as a LiveData operation; a request the current state refuses answers with a
     * ReaderError.
     */
    fun startWaitingCard(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, ReaderState>>

    /**
     * Cancels what the reader is doing and leaves it connected and idle.
     */
    fun resetToIdle(): LiveData<Operation<ReaderError, Unit>>
}
