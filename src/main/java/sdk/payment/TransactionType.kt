/*
 * Enumerates three transaction kinds: a sale, a refund and a cancel.
 */
package sdk.payment

enum class TransactionType {
    Sale,
    Refund,
    Cancel
}
