/*
 * Launches call in the given scope and returns a LiveData that already holds Loading.
 */
package app.services

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import operation.Operation

inline fun <E, T> loadingOperationWithScope(
    coroutineScope: CoroutineScope,
    crossinline call: suspend (MutableLiveData<Operation<E, T>>) -> Unit
): LiveData<Operation<E, T>> {
    // The value is set before launch, so observers see Loading until call posts the final result,
    // which call must set itself.
    return MutableLiveData<Operation<E, T>>(Operation.Loading()).also {
        coroutineScope.launch { call(it) }
    }
}
