package app.reader.state2

import androidx.lifecycle.LiveData
import app.payments.transaction.ReaderStatus
import app.reader.info.ReaderInfo
import app.state.EnablementState
import operation.Operation
import operation.flatMapSuccess
import operation.mapSuccess
import reader.error.ReaderError

/**
 * Connected and read, not yet enabled: the last step of a connect. A reader that asks for an
 * enablement token finishes the connect with a request for it; any other finishes it at once.
 */
class ReaderStartState(
    private val path: ReaderListener,
    private val readerInfo: ReaderInfo,
) : ReaderState {

    /**
     * Reports idle although connected, since enablement is not finished yet.
     */
    override val status: ReaderStatus = ReaderStatus.ReaderIdle

    /**
     * MposReader's startEnablement.
     */
    override fun fetchCardInfo(): LiveData<Operation<ReaderError, EnablementState>> =
        if (readerInfo.isEnablementTokenRequired == true) {
            // Compared with == true, so a null isEnablementTokenRequired takes the no-token
            // branch.
            path.doCompleteConnectWithEnablementToken(readerInfo)
        } else {
            path.doSuccessConnect(readerInfo)
        }

    /**
     * The token goes to the hardware; once it is taken the connect completes as one without a
     * token.
     */
    override fun validateToken(token: String): LiveData<Operation<ReaderError, Unit>> =
        path.doConfigureEnablementToken(token)
            .flatMapSuccess { path.doSuccessConnect(readerInfo) }
            .mapSuccess { }

    /**
     * The reader's disconnect request, as a refused token leads to.
     */
    override fun connectReader(): LiveData<Operation<ReaderError, Unit>> = path.doDisconnect(readerInfo)

    /**
     * Cancel resets the reader to idle; it does not disconnect.
     */
    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> = path.doResetToIdle(readerInfo)
}
