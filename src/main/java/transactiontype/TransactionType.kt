/*
 * Makes TransactionType in this package another name for sdk.payment.TransactionType.
 */
package transactiontype

typealias TransactionType = sdk.payment.TransactionType
