@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates an unstarted coroutine for this suspending function with the given [receiver].
 * A compiled coroutine creates itself; any other function is wrapped in a continuation
 * that invokes it on the first resume.
 */
fun <R, T> (suspend R.() -> T).createCoroutineFrom(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Debug probes may wrap the completion, so every branch below must use the returned value.
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and build their own state machine
    // through create.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        val context = probeCompletion.context
        // RestrictedContinuationImpl accepts only EmptyCoroutineContext; any other context needs
        // ContinuationImpl.
        if (context === EmptyCoroutineContext) {
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            // The label moves forward before the call, so resuming after a
                            // suspension lands in state 1.
                            label = 1
                            // A failed first resume throws here, before the function ever starts.
                            result.getOrThrow()
                            (this@createCoroutineFrom as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            // State 1: the function suspended and is now resumed; return its
                            // result or rethrow its failure.
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        } else {
            // Same state machine as above, but it keeps the real context so interception works.
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow()
                            (this@createCoroutineFrom as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        }
    }
}

/**
 * Wraps [completion] in a continuation that passes the resumed result straight through,
 * so a suspending function can be invoked with it directly.
 */
fun <T> wrapContinuation(completion: Continuation<T>): Continuation<T> {
    val context = completion.context
    // Same context rule as above: only an empty context may use the restricted base.
    return if (context === EmptyCoroutineContext) {
        object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            /**
             * Pass-through: whatever the function resumes with becomes this continuation's result.
             */
            override fun invokeSuspend(result: Result<Any?>): Any? {
                return result.getOrThrow()
            }
        } as Continuation<T>
    } else {
        object : ContinuationImpl(completion as Continuation<Any?>, context) {
            override fun invokeSuspend(result: Result<Any?>): Any? {
                return result.getOrThrow()
            }
        } as Continuation<T>
    }
}

/** Returns the intercepted continuation when available, otherwise this continuation itself. */
fun <T> Continuation<T>.interceptContinuation(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() as Continuation<T>? ?: this

/**
 * Invokes this suspending function directly with [receiver] and returns either its result
 * or [COROUTINE_SUSPENDED].
 */
fun <R, T> (suspend R.() -> T).runCoroutineOrReturn(
    receiver: R,
    completion: Continuation<T>
): Any? {
    // The wrapper only forwards results, so the completion receives exactly what the function
    // produced.
    val wrapperCompletion = wrapContinuation(probeCoroutineCreated(completion))
    // A direct invoke that runs on the caller's thread, with no dispatch or interception.
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, wrapperCompletion)
}

fun coroutineSuspended(): Any = COROUTINE_SUSPENDED
