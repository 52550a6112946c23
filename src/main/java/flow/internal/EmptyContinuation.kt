/*
 * Singleton continuation with an empty coroutine context that drops every result it is resumed
 * with, whether success or failure.
 */
package flow.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Continuation that ignores every result.
internal object EmptyContinuation : Continuation<Any?> {
    private val emptyContext: CoroutineContext = EmptyCoroutineContext

    override val context: CoroutineContext get() = emptyContext
    override fun resumeWith(result: Result<Any?>) {}
}
