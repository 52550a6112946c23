package random

import java.util.Random

/**
 * Random number provider backed by a [ThreadLocalRandomHolder].
 */
internal class ThreadLocalRandomProvider : RandomSourceBase() {
    private val threadLocalRandom = ThreadLocalRandomHolder()
    /**
     * Each thread gets its own Random from the holder, so callers on different threads never share
     * one instance.
     */
    override fun getRandom(): Random = threadLocalRandom.get()
}
