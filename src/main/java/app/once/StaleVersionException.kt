package app.once

/**
 * Raised when a once-only value is used after its version changed or after it was already consumed.
 */
class StaleVersionException : Exception()
