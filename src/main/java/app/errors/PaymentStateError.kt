package app.errors

/**
 * The SDK form of a payment found in an unexpected state.
 */
class PaymentStateError : Exception()
