package readerresult

import androidx.lifecycle.LiveData

/**
 * The last step of a transaction: it hands out its value once the reader is left.
 */
interface ReaderResultSource<T> {
    val isRefreshable: Boolean

    /**
     * LiveData.observe must be called on the main thread.
     */
    fun toLiveData(): LiveData<T>
}
