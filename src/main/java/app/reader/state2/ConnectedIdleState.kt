package app.reader.state2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.device2.Device
import app.emv.config.TerminalConfig
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import app.state.EnablementState
import app.state.ReaderState as TransactionState
import operation.Operation
import reader.error.ReaderError

/**
 * Connected with nothing running: the reader can be configured, asked to wait for a card, or
 * disconnected. Connecting again answers NoOp, as the reader is already connected.
 */
class ConnectedIdleState(
    private val path: ReaderListener,
    private val session: Device,
    private val readerInfo: ReaderInfo,
) : ReaderState {

    override val status: ReaderStatus
        get() = ReaderStatus.ReaderConnected.ReaderConnectedPrimary(session, readerInfo)

    /**
     * Already connected, so nothing is fetched: the answer is a NoOp success at once.
     */
    override fun fetchDeviceInfo(): LiveData<Operation<ReaderError, EnablementState>> =
        MutableLiveData(Operation.Success(EnablementState.NoOp))

    /**
     * Delegates to path with this reader's readerInfo; the listener does the configuring work.
     */
    override fun configureReader(readerConfiguration: TerminalConfig): LiveData<Operation<ReaderError, Unit>> =
        path.doPrepareForProcessing(readerInfo, readerConfiguration)

    /**
     * Waiting for a card also goes through path, which carries the request to the hardware.
     */
    override fun submitTransaction(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, TransactionState>> =
        path.doStartWaitingCard(readerInfo, transactionRequest)

    /**
     * The reader's disconnect request (connectReader in this interface).
     */
    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> = path.doDisconnect(readerInfo)

    /**
     * Nothing runs on the hardware, so cancelling only confirms the idle state.
     */
    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> = path.doResetToIdle(readerInfo)
}
