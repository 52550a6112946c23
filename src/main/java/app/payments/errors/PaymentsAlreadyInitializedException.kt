/*
 * Illegal-state error whose fixed message says payments are already initialized.
 */
package app.payments.errors

class PaymentsAlreadyInitializedException : IllegalStateException("Payments module is already initialized")
