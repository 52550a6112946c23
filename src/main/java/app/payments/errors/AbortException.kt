package app.payments.errors

/**
 * Thrown by abort() when the current step of the transaction cannot be cancelled.
 */
class AbortException : Exception()
