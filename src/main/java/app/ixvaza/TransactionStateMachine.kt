package app.ixvaza

import pos.reader.ReaderState as DeviceLink
import sdk.payment.TransactionState

/**
 * Follows the plugin's current transaction: the last state it reached, which the plugin's calls
 * check before acting. States of any other transaction than the started one are dropped.
 */
class TransactionStateMachine(
    private val onStateChanged: (TransactionState?) -> Unit,
    private val onDeviceChanged: (DeviceLink) -> Unit
) {
    private var transactionId: String? = null

    var state: TransactionState? = null
        private set

    fun start(id: String) {
        // state is left untouched, so the previous transaction's state stays until an update or
        // reset.
        transactionId = id
    }

    fun update(id: String, newState: TransactionState) {
        // Drops updates from any other transaction, and every update before start, since
        // transactionId is then null.
        if (id != transactionId) {
            return
        }
        state = newState
        onStateChanged(newState)
    }

    /**
     * Forgets the transaction; when one was followed, its end is told as a null state.
     */
    fun reset() {
        val followed = transactionId != null
        transactionId = null
        state = null
        // No callback when nothing was followed, so repeated resets stay quiet.
        if (followed) {
            onStateChanged(null)
        }
    }

    fun onState(link: DeviceLink) {
        onDeviceChanged(link)
    }
}
