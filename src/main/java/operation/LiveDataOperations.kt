/*
 * Extension functions for LiveData streams that carry Operation values. The posting helpers write
 * the Loading, Success and Error states into a MutableLiveData. The map-style transforms use
 * LiveData.map to rewrite each emission. The flatMap-style transforms use switchMap to swap to a
 * new source LiveData on every upstream emission. Each public transform delegates to a private
 * per-case function that emits Loading as a fresh Loading and calls the caller's function only on
 * the cases it targets. The collect and signal functions feed a MediatorLiveData, which receives
 * source values only while the mediator itself is observed.
 */
package operation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

fun <E, T> MutableLiveData<Operation<E, T>>.postLoading() {
  // postValue can be called from any thread and delivers on the main thread; if several posts
  // happen before delivery, only the last one is seen.
  postValue(Operation.Loading())
}

fun <E, T> MutableLiveData<Operation<E, T>>.postError(
    value: E
): Unit {
  postValue(Operation.Error(value))
}

/**
 * Limited to Unit payloads because EmptySuccess is a Success<E, Unit>.
 */
fun <E> MutableLiveData<Operation<E, Unit>>.postEmptySuccess() {
  postValue(Operation.Success.EmptySuccess())
}

fun <E, T> MutableLiveData<Operation<E, T>>.postSuccess(
    value: T
): Unit {
  postValue(Operation.Success(value))
}

fun <EIn, EOut, TIn, TOut> LiveData<Operation<EIn, TIn>>.flatMapOperation(
    map: (Operation<EIn, TIn>) -> LiveData<Operation<EOut, TOut>>
): LiveData<Operation<EOut, TOut>> {
  // On Loading, map is skipped and OperationFactory.loading() is followed instead, so map only
  // ever receives a Success or an Error.
  return this.switchMap { operation -> switchMapCompleted(map, operation) }
}

fun <EIn, EOut, T> LiveData<Operation<EIn, T>>.flatMapError(
    map: (EIn) -> LiveData<Operation<EOut, T>>
): LiveData<Operation<EOut, T>> {
  // Successes are forwarded through OperationFactory.success with the same value, so only error
  // values reach map.
  return this.switchMap { result -> switchMapError(map, result) }
}

fun <E, TIn, TOut> LiveData<Operation<E, TIn>>.flatMapSuccess(
    map: (TIn) -> LiveData<Operation<E, TOut>>
): LiveData<Operation<E, TOut>> {
  return this.switchMap { result -> switchMapSuccess(map, result) }
}

fun <E, TIn, TOut> LiveData<Operation<E, TIn>>.transformSuccess(
    successMap: (TIn) -> Operation<E, TOut>
): LiveData<Operation<E, TOut>> {
  // Unlike mapSuccess, successMap returns a whole Operation, so a success may be turned into an
  // Error or a Loading.
  return this.map { operation ->
    transformSuccessOperation(successMap, operation)
  }
}

fun <EIn, EOut, T> LiveData<Operation<EIn, T>>.mapError(
    map: (EIn) -> EOut
): LiveData<Operation<EOut, T>> {
  return this.map { op -> mapErrorOperation(map, op) }
}

fun <E, TIn, TOut> LiveData<Operation<E, TIn>>.mapSuccess(
    successMap: (TIn) -> TOut
): LiveData<Operation<E, TOut>> {
  // Every mapped value is wrapped in Success, so this path never turns a success into an error.
  return transformSuccess { map ->
    mapSuccessValue(
        successMap, map
    )
  }
}

fun <E, T> LiveData<Operation<E, T>>.mapOperation(
    map: (Operation<E, T>) -> Operation<E, T>
): LiveData<Operation<E, T>> {
  // map runs only for completed operations; Loading emissions bypass it.
  return this.map { t -> mapCompleted(map, t) }
}

fun <EIn, EOut, T> LiveData<Operation<EIn, T>>.recoverErrorWith(
    map: (EIn) -> Operation<EOut, T>
): LiveData<Operation<EOut, T>> {
  // onError may return a Success, which replaces the error with a value downstream.
  return this.map { value -> recoverError(map, value) }
}

// Keeps this LiveData observed until a success or an error arrives, then detaches.
fun <E, T> LiveData<Operation<E, T>>.untilComplete(): LiveData<Operation<E, T>> {
  // observeForever keeps the source active without a lifecycle owner; the observer removes itself
  // on the first Success or Error, and while only Loading arrives it stays attached.
  observeForever(object : Observer<Operation<E, T>> {
    override fun onChanged(result: Operation<E, T>) {
      when (result) {
        is Operation.Loading -> {}
        is Operation.Success -> {
          removeObserver(this)
        }

        is Operation.Error -> {
          removeObserver(this)
        }

        else -> throw NoWhenBranchMatchedException()
      }
    }
  })
  // Returns the same LiveData, not a copy, so callers keep chaining on the original source.
  return this
}

fun <E, T> LiveData<Operation<E, T>>.peekOperation(
    func: (Operation<E, T>) -> Unit
): LiveData<Operation<E, T>> {
  // Because this goes through mapOperation, func sees only Success and Error, and it runs only
  // while the returned LiveData is observed.
  return mapOperation { map ->
    peekOperationResult(
        func, map
    )
  }
}

fun <E, T> LiveData<Operation<E, T>>.peekError(
    func: (E) -> Unit
): LiveData<Operation<E, T>> {
  // Each upstream error creates a new LiveData from OperationFactory.error that carries the same
  // value, after func has run once.
  return flatMapError { error -> peekErrorOperationResult(func, error) }
}

fun <E, T> LiveData<Operation<E, T>>.peekSuccess(
    func: (T) -> Unit
): LiveData<Operation<E, T>> {
  return flatMapSuccess { value -> peekSuccessOperationResult(func, value) }
}

// Emits Unit whenever an operation completes, either with a success or an error.
fun <E, T> LiveData<Operation<E, T>>.completedSignal(): LiveData<Unit> {
  val result = MediatorLiveData<Unit>()
  // Assigning result.value calls setValue, which must run on the main thread; that is where
  // mediator sources deliver.
  val function: (Operation<E, T>) -> Unit =
      { value -> if (value is Operation.Success || value is Operation.Error) result.value = Unit }
  result.addSource(this, Observer(function))
  return result
}

fun <E, T> LiveData<Operation<E, T>>.collectErrors(): LiveData<E> {
  val result = MediatorLiveData<E>()
  val function: (Operation<E, T>) -> Unit =
      { value -> if (value is Operation.Error) result.value = value.getValue() }
  result.addSource(this, Observer(function))
  return result
}

fun <E, T> LiveData<Operation<E, T>>.collectSuccesses(): LiveData<T> {
  val result = MediatorLiveData<T>()
  val function: (Operation<E, T>) -> Unit =
      { value -> if (value is Operation.Success) result.value = value.getValue() }
  result.addSource(this, Observer(function))
  return result
}

fun <E, T> LiveData<Operation<E, T>>.completedOperations(): LiveData<Operation<E, T>> {
  val result = MediatorLiveData<Operation<E, T>>()
  val function: (Operation<E, T>) -> Unit =
      { value -> if (value is Operation.Success || value is Operation.Error) result.value = value }
  result.addSource(this, Observer(function))
  return result
}

fun <E, T> LiveData<Operation<E, T>>.errorValues(): LiveData<E> {
  // Alias kept alongside collectErrors; both return a new mediator on each call.
  return collectErrors()
}

fun <E, T> LiveData<Operation<E, T>>.successValues(): LiveData<T> {
  return collectSuccesses()
}

private fun <E, TIn, TOut> transformSuccessOperation(
    successMap: (TIn) -> Operation<E, TOut>,
    value: Operation<E, TIn>
): Operation<E, TOut> {
  // The error is placed in a new instance typed with TOut, because the incoming Error is typed
  // with TIn.
  when (value) {
    is Operation.Loading -> return Operation.Loading()
    is Operation.Success -> return successMap(value.getValue())
    is Operation.Error -> return Operation.Error(value.getValue())
    else -> throw NoWhenBranchMatchedException()
  }
}

private fun <EIn, EOut, T> mapErrorOperation(
    map: (EIn) -> EOut,
    value: Operation<EIn, T>
): Operation<EOut, T> {
  when (value) {
    is Operation.Loading -> return Operation.Loading()
    is Operation.Success -> return Operation.Success(value.getValue())
    is Operation.Error -> return Operation.Error(map(value.getValue()))
    else -> throw NoWhenBranchMatchedException()
  }
}

private fun <E, TIn, TOut> mapSuccessValue(
    successMap: (TIn) -> TOut,
    value: TIn
): Operation<E, TOut> {
  // For example, successMap = { it * 2 } with value 3 yields Success(6).
  return Operation.Success(successMap(value))
}

private fun <E, T> mapCompleted(
    map: (Operation<E, T>) -> Operation<E, T>,
    operation: Operation<E, T>
): Operation<E, T> {
  when (operation) {
    is Operation.Loading -> return Operation.Loading()
    is Operation.Success -> return map(operation)
    is Operation.Error -> return map(operation)
    else -> throw NoWhenBranchMatchedException()
  }
}

private fun <EIn, EOut, TIn, TOut> switchMapCompleted(
    map: (Operation<EIn, TIn>) -> LiveData<Operation<EOut, TOut>>,
    value: Operation<EIn, TIn>
): LiveData<Operation<EOut, TOut>> {
  // Both completed cases pass the whole Operation, so map must handle Success and Error itself.
  when (value) {
    is Operation.Loading -> return OperationFactory.loading()
    is Operation.Success -> return map(value)
    is Operation.Error -> return map(value)
    else -> throw NoWhenBranchMatchedException()
  }
}

private fun <EIn, EOut, T> switchMapError(
    map: (EIn) -> LiveData<Operation<EOut, T>>,
    value: Operation<EIn, T>
): LiveData<Operation<EOut, T>> {
  when (value) {
    is Operation.Loading -> return OperationFactory.loading()
    is Operation.Success -> return OperationFactory.success(value.getValue())
    is Operation.Error -> return map(value.getValue())
    else -> throw NoWhenBranchMatchedException()
  }
}

private fun <E, TIn, TOut> switchMapSuccess(
    map: (TIn) -> LiveData<Operation<E, TOut>>,
    value: Operation<E, TIn>
): LiveData<Operation<E, TOut>> {
  // Any exception from map is printed and then rethrown unchanged, so switchMap's caller still
  // receives it.
  try {
    when (value) {
      is Operation.Loading -> return OperationFactory.loading()
      is Operation.Success -> return map(value.getValue())
      is Operation.Error -> return OperationFactory.error(value.getValue())
      else -> throw NoWhenBranchMatchedException()
    }
  } catch (e: Exception) {
    e.printStackTrace()
    throw e
  }
}

private fun <EIn, EOut, T> recoverError(
    onError: (EIn) -> Operation<EOut, T>,
    result: Operation<EIn, T>
): Operation<EOut, T> {
  // For example, onError = { Operation.Success(0) } turns Error("x") into Success(0), while
  // Loading stays Loading.
  when (result) {
    is Operation.Success -> return Operation.Success(result.getValue())
    is Operation.Error -> return onError(result.getValue())
    is Operation.Loading -> return Operation.Loading()
    else -> throw NoWhenBranchMatchedException()
  }
}

private fun <E, T> peekOperationResult(
    func: (Operation<E, T>) -> Unit,
    result: Operation<E, T>
): Operation<E, T> {
  // func runs before the value is returned, and the same instance passes downstream unchanged.
  func(result)
  return result
}

private fun <E, T> peekErrorOperationResult(
    func: (E) -> Unit,
    value: E
): LiveData<Operation<E, T>> {
  // The side effect runs before the replacement error source is created, once for each upstream
  // error.
  func(value)
  return OperationFactory.error(value)
}

private fun <E, T> peekSuccessOperationResult(
    func: (T) -> Unit,
    value: T
): LiveData<Operation<E, T>> {
  // The side effect runs once for each upstream success, then the same value is re-emitted through
  // a new source.
  func(value)
  return OperationFactory.success(value)
}
