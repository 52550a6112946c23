package connectreader

import androidx.lifecycle.LiveData
import operation.Operation
import reader.error.ReaderError

/**
 * Connects the reader of a transaction.
 */
interface ConnectReaderStep {
    /**
     * When true, the connect step may be left out.
     */
    fun isSkippable(): Boolean

    fun connect(): LiveData<Operation<ReaderError, ConnectConfigurableReader>>
}
