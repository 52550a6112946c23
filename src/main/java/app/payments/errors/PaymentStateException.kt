/*
 * Illegal-state error for payments, thrown without any message.
 */
package app.payments.errors

class PaymentStateException : IllegalStateException()
