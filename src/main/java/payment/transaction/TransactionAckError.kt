/*
 * Carries the optional message of a failed transaction acknowledgement.
 */
package payment.transaction

data class TransactionAckError(val message: String?)
