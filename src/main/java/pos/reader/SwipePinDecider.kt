package pos.reader

import com.mpos.payments.transaction.model.reader.card.SDKTransactionCard

/**
 * The answer goes through a callback, so an implementation may decide asynchronously.
 */
fun interface SwipePinDecider {
    fun decidePin(card: SDKTransactionCard.Magnetic, decision: (Boolean) -> Unit)
}
