/*
 * Unchecked error for payment failures, carrying a message given by the caller.
 */
package app.payments.errors

class PaymentException(message: String) : RuntimeException(message)
