/*
 * Fixed-message exception that TransactionTotal throws when tax and net currencies differ.
 */
package app.payment.model

class CurrencyMismatchException : Exception("Currencies are different")
