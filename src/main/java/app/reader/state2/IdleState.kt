package app.reader.state2

import androidx.lifecycle.LiveData
import app.payments.transaction.ReaderStatus
import operation.Operation
import reader.error.ReaderError

/**
 * Accepts nothing: every call, cancel included, gets the invalid-state error. States pass the
 * calls they do not take to one of these.
 */
class IdleState : ReaderState {
    /**
     * Fixed at construction; this state never changes its status.
     */
    override val status: ReaderStatus = ReaderStatus.ReaderIdle

    /**
     * Even cancel is refused, with the same error errorForReaderConnect gives.
     */
    override fun cancelTransaction(): LiveData<Operation<ReaderError, Unit>> =
        ReaderState.InvalidStateDefaults.errorForReaderConnect(this)
}
