/*
 * Wraps System.nanoTime, a monotonic clock that only suits measuring elapsed time.
 */
package app.timing

object NanoClock {
    fun currentNanos(): Long {
        return System.nanoTime()
    }
}
