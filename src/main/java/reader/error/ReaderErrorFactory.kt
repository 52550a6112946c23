/*
 * Builds fresh MutableLiveData objects preloaded with a fixed Operation state for reader calls: an
 * error with a given type and message, a Loading state, or an EmptySuccess. Each call returns a
 * new object, so callers never share one.
 */
package reader.error

import androidx.lifecycle.MutableLiveData
import operation.Operation

object ReaderErrorFactory {

    fun <T> failure(errorType: ReaderErrorType, message: String): MutableLiveData<Operation<ReaderError, T>> {
        val liveData: MutableLiveData<Operation<ReaderError, T>> = MutableLiveData<Operation<ReaderError, T>>()
        // postValue hands the value to the main thread, so the LiveData is still empty when it is
        // returned and observers receive the state afterward.
        liveData.postValue(Operation.Error(ReaderError(errorType, message)))
        return liveData
    }

    fun <T> empty(): MutableLiveData<Operation<ReaderError, T>> {
        val liveData: MutableLiveData<Operation<ReaderError, T>> = MutableLiveData<Operation<ReaderError, T>>()
        liveData.postValue(Operation.Loading())
        return liveData
    }

    fun emptyReader(): MutableLiveData<Operation<ReaderError, Unit>> {
        val liveData: MutableLiveData<Operation<ReaderError, Unit>> = MutableLiveData<Operation<ReaderError, Unit>>()
        liveData.postValue(Operation.Loading())
        return liveData
    }

    /**
     * Posts an EmptySuccess state, unlike empty and emptyReader, which post Loading.
     */
    fun loading(): MutableLiveData<Operation<ReaderError, Unit>> {
        val liveData: MutableLiveData<Operation<ReaderError, Unit>> = MutableLiveData<Operation<ReaderError, Unit>>()
        liveData.postValue(Operation.Success.EmptySuccess())
        return liveData
    }
}
