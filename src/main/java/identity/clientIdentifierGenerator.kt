package identity

import android.content.Context

/**
 * Called by PaymentsSdk on every initialize. No part of the SDK reads a client identifier, so
 * nothing is generated.
 */
object clientIdentifierGenerator {
    /**
     * The body stays empty; it runs on every initialize, so keep any addition cheap.
     */
    fun initialize(context: Context) {
    }
}
