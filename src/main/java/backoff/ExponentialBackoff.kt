/*
 * Runs a suspending block again and again, waiting before each run with a delay that doubles every
 * time. It stops when cancel is called, and throws TimeoutException once the summed waits exceed
 * maxDelay.
 */
package backoff

import kotlinx.coroutines.delay
import java.util.concurrent.TimeoutException

class ExponentialBackoff(
    private val initialDelay: Long,
    private val maxDelay: Long
) {
    private var currentDelay: Long = initialDelay
    private var elapsed: Long = 0
    private var running = false
    private var cancelled = false

    private suspend fun startBackoff(block: suspend () -> Unit) {
        if (cancelled) return
        if (!running) return

        if (elapsed >= maxDelay) {
            timeout()
        }

        delay(currentDelay)

        if (!running) return
        if (cancelled) return

        elapsed += currentDelay

        // With initialDelay 100 and maxDelay 1000, waits of 100, 200 and 400 bring elapsed to 700
        // and each runs the block. The next wait of 800 brings it to 1500, which times out.
        if (elapsed > maxDelay) return timeout()
        block()
        currentDelay *= 2
        startBackoff(block)
    }

    private fun timeout() {
        running = false
        throw TimeoutException()
    }

    /**
     * Cancelling is final: a later start throws IllegalStateException.
     */
    fun cancel() {
        cancelled = true
        running = false
    }

    suspend fun start(block: suspend () -> Unit) {
        if (cancelled) {
            throw IllegalStateException("Cant start a completed ExponentialBackoff")
        }
        running = true
        startBackoff(block)
    }
}
