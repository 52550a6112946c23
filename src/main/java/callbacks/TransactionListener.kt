package callbacks

import pos.reader.ReaderState as DeviceLink
import sdk.payment.TransactionState
import transactions.TransactionResult

/**
 * Hears a transaction that TransactionManager creates: its creation first, then its states and
 * the states of the device link it uses.
 */
interface TransactionListener {
    fun onDeviceLinkChanged(state: DeviceLink)
    fun onTransactionCreated(transaction: TransactionResult)
    /**
     * Carries only transaction states; device-link changes come separately, through
     * onDeviceLinkChanged.
     */
    fun onStateChanged(state: TransactionState)
}
