package app.reader.state

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.payments.transaction.Reader
import app.payments.transaction.ReaderStatus
import operation.Operation
import operation.flatMapOperation
import readerresult.ReaderResultSource as LiveDataSource

/**
 * LiveData source that cancels the reader, then disconnects it, and finally emits the fixed value;
 * it cannot be refreshed.
 */
internal class ReaderStateLiveData<T>(
    private val value: T,
    private val reader: Reader,
) : LiveDataSource<T> {

    val stateLiveData = MutableLiveData<ReaderStatus>()
    override val isRefreshable = false
    override fun toLiveData(): LiveData<T> {
        // Disconnect starts once cancel has ended, whether it succeeded or failed, because
        // flatMapOperation maps every completed operation.
        val disconnectOperation = reader.resetToIdle().flatMapOperation {
            reader.disconnect()
        }

        val live = MediatorLiveData<T>()
        // The reader goes idle and the value is emitted once the operation ends, successfully or not.
        live.addSource(disconnectOperation) {
            when (it) {
                is Operation.Success, is Operation.Error -> {
                    // Idle is reported before the value is emitted, so observers of the value
                    // already see the reader as idle.
                    stateLiveData.postValue(ReaderStatus.ReaderIdle)
                    live.value = value
                }
                else -> {}
            }
        }
        return live
    }
}
