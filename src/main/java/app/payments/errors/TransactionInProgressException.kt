/*
 * Illegal-state error refusing a new transaction while an unabortable one runs.
 */
package app.payments.errors

class TransactionInProgressException : IllegalStateException("Cannot create new transaction because there is a transaction in progress that cannot be aborted")
