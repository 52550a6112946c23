/*
 * Lets code name app.payment.ReaderViewModel as ReaderTransaction here.
 */
package readertransaction

typealias ReaderTransaction = app.payment.ReaderViewModel
