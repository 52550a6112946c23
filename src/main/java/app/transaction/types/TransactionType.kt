/*
 * Names the payment SDK's transaction type in this package; an alias, so both names are one type.
 */
package app.transaction.types

typealias TransactionType = sdk.payment.TransactionType
