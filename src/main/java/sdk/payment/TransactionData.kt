/*
 * Wraps a TransactionType; toString adds an SDK prefix.
 */
package sdk.payment

data class TransactionData(val type: TransactionType) {
    override fun toString(): String {
        return "SDKTransactionData(type=$type)"
    }
}
