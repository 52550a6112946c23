package session

/**
 * Process-wide session hooks that PaymentsSdk calls on initialize and shutdown. The session
 * itself (SessionScope) lives in the SDK container, so nothing is held here.
 */
object Sessions {
    /**
     * Empty bodies, so initialize and release may be called in any order.
     */
    fun initialize() {
    }

    fun release() {
    }
}
