package app.error

import app.core.ErrorException
import app.core.ErrorHandler

/**
 * Strict error policy: rethrow the incoming [ErrorException].
 *
 * The failure propagates up the call stack to the caller.
 *
 * @param T Return type of the surrounding `invoke { ... }` block.
 */
class ThrowingErrorHandler<T> : ErrorHandler<T> {

    /**
     * Rethrows the same [error] without alteration.
     *
     * @throws ErrorException Always.
     */
    override suspend fun handle(error: ErrorException): T {
        // The same exception instance is rethrown, so its stack trace and cause are kept for the
        // caller.
        throw error
    }
}
