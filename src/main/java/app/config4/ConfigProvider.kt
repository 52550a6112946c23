package app.config4

/**
 * Receives the host's auth token for the gateway calls.
 */
interface ConfigProvider {
    /**
     * Receives each token the host sends; the gateway calls use it for auth.
     */
    fun onTokenReceived(token: String)
}
