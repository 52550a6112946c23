package app.error

import app.core.ErrorHandler

/**
 * Error handler that adds nothing of its own and relies on the
 * default behaviour of [ErrorHandler].
 *
 * @param T Return type of the surrounding `invoke { ... }` block.
 */
class NoOpErrorHandler<T> : ErrorHandler<T>
