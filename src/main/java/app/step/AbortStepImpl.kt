package app.step

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.abort.AbortableLiveSource
import app.payments.transaction.Reader
import operation.Operation
import operation.flatMapOperation
import operation.mapOperation
import reader.error.ReaderError

internal data class AbortStepImpl(private val reader: Reader?) : AbortableLiveSource {

    override fun isReady() = false

    override fun abort(): LiveData<Operation<ReaderError, Unit>> {
        // Without a reader, returns an already successful result so callers can still observe
        // completion.
        return reader
            ?.resetToIdle()
            ?.flatMapOperation {
                // Once the reset succeeds, waits on the disconnect; any error there comes
                // through as the abort result.
                reader.disconnect()
            }
            ?.mapOperation { Operation.Success.EmptySuccess() }
            ?: MutableLiveData(Operation.Success.EmptySuccess())
    }
}
