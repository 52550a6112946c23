package transactions

/**
 * Started and stopped with the SDK (SdkInitializer). The transaction engine keeps its
 * dependencies in PaymentTransactionManager and SessionManager, so nothing is held here yet.
 */
object TransactionStore {
    /**
     * Does nothing, so repeated or out-of-order start and stop calls are harmless.
     */
    fun start() {
    }

    fun stop() {
    }
}
