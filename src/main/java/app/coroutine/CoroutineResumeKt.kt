@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutine

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Resumes this continuation with the failed [exception] and then rethrows [exception].
 */
public fun <T> Continuation<T>.resumeWith(exception: Throwable) {
    resumeWith(Result.failure(exception))
    // Rethrows after resuming, so the caller also sees the failure; a call to this overload never
    // returns normally.
    throw exception
}

/**
 * Resumes the intercepted form of this continuation with [Unit] in a cancellable way.
 * If that fails, [onError] is resumed with the exception, which is then rethrown.
 */
public fun Continuation<Unit>.resumeWithUnit(onError: Continuation<*>) {
    try {
        val intercepted = intercepted()
        val e = Result.success(Unit)
        intercepted.resumeCancellableWith(e)
    } catch (throwable: Throwable) {
        // This resolves to the Throwable overload above, so onError is resumed and the exception
        // still propagates.
        onError.resumeWith(throwable)
    }
}

/**
 * Creates a coroutine from this function with [receiver] and [completion] and starts it through
 * its interceptor in a cancellable way, with [throwable] as the cancellation handler.
 * If starting fails, [completion] is resumed with the exception, which is then rethrown.
 */
fun <R, T> (suspend R.() -> T).startCoroutine(
        receiver: R,
        completion: Continuation<T>,
        throwable: ((Throwable) -> Unit)? = null
) {

    try {
        val intercepted = this.createCoroutineUnintercepted(receiver, completion)
                .intercepted()
        intercepted.resumeCancellableWith(Result.success(Unit), throwable)
    } catch (e: Throwable) {
        // Same Throwable overload: completion gets the failure and the exception is then rethrown
        // to the caller.
        completion.resumeWith(e)
    }
}
