package transactions

/**
 * What creating a transaction gave: the transaction, or the reason it could not be created.
 */
sealed class TransactionResult {
    /**
     * A created transaction; Success never stands for a failed attempt.
     */
    class Success(val transaction: ActiveTransaction) : TransactionResult()
    /**
     * The message may be null, so a failure can carry no reason.
     */
    class Failure(val message: String?) : TransactionResult()
}
