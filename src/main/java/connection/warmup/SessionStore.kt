package connection.warmup

/**
 * Prepares the gateway connection before a transaction needs it.
 */
interface SessionStore {
    /**
     * Called ahead of a transaction, so the connection is ready.
     */
    fun warmUp()
}
