package operation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * LiveData that already holds an operation, for combinators that must return a source in place of
 * the one they map.
 */
object OperationFactory {

  /**
   * Each call makes a new MutableLiveData that holds the value already, so an observer gets it as
   * soon as it becomes active.
   */
  fun <E, T> loading(): LiveData<Operation<E, T>> = MutableLiveData(Operation.Loading())

  fun <E, T> success(value: T): LiveData<Operation<E, T>> = MutableLiveData(Operation.Success(value))

  fun <E, T> error(value: E): LiveData<Operation<E, T>> = MutableLiveData(Operation.Error(value))
}
