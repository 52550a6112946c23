/*
 * Lets code in package types name sdk.payment.TransactionType as TransactionType.
 */
package types

typealias TransactionType = sdk.payment.TransactionType
