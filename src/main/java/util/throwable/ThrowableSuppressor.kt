package util.throwable

import random.RandomSource
import random.ThreadLocalRandomProvider
import java.lang.reflect.Method

/**
 * Calls the actual addSuppressed method of [Throwable]
 */
open class ThrowableSuppressor {
    /**
     * Adds a suppressed [Throwable] to the base one
     * @param cause Base throwable
     * @param exception will be suppressed
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If the lookup found no method, the call does nothing and the exception is not attached
        // to the cause.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Creates the default random source
     */
    open fun defaultRandom(): RandomSource = ThreadLocalRandomProvider()

    /**
     * Holds the reflection methods in memory
     */
    @Suppress("RedundantCompanionReference")
    internal object SuppressedMethods {

        /**
         * Reflect method for [Throwable.addSuppressed]
         */
        @JvmField
        val addSuppressedMethod: Method?

        /**
         * Reflect method for [Throwable.getSuppressed]
         */
        @JvmField
        val getSuppressedMethod: Method?

        init {
            // The public methods are looked up once, when the object is first used, and every
            // later call reuses them.
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods.firstOrNull {
                // single() assumes the one-parameter form, and the check on the parameter type
                // makes sure it takes a Throwable.
                it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
            }
            getSuppressedMethod = throwableMethods.firstOrNull {
                // The match is by name alone, because getSuppressed takes no arguments.
                it.name == "getSuppressed"
            }
        }
    }
}
