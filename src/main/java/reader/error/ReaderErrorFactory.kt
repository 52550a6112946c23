package reader.error

import androidx.lifecycle.A_2
import operation.Operation

object ReaderErrorFactory {

    /**
     * The holder already holds the error when returned, so an observer attached later still gets
     * it.
     */
    fun <T> failure(errorType: ReaderErrorType, message: String): A_2<Operation<ReaderError, T>> {
        val liveData: A_2<Operation<ReaderError, T>> = A_2<Operation<ReaderError, T>>()
        liveData.m(Operation.Error(ReaderError(errorType, message)))
        return liveData
    }

    /**
     * Despite its name, this starts in Loading rather than holding no value.
     */
    fun <T> empty(): A_2<Operation<ReaderError, T>> {
        val liveData: A_2<Operation<ReaderError, T>> = A_2<Operation<ReaderError, T>>()
        liveData.m(Operation.Loading())
        return liveData
    }

    fun emptyReader(): A_2<Operation<ReaderError, Unit>> {
        val liveData: A_2<Operation<ReaderError, Unit>> = A_2<Operation<ReaderError, Unit>>()
        liveData.m(Operation.Loading())
        return liveData
    }

    /**
     * Despite its name, this starts with an empty success, not Loading.
     */
    fun loading(): A_2<Operation<ReaderError, Unit>> {
        val liveData: A_2<Operation<ReaderError, Unit>> = A_2<Operation<ReaderError, Unit>>()
        liveData.m(Operation.Success.EmptySuccess())
        return liveData
    }
}
