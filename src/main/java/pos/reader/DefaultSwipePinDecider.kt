package pos.reader

import card.reader.PinRequirementChecker
import com.mpos.payments.transaction.model.reader.card.SDKTransactionCard
import D7.w0

/**
 * Default implementation of [SwipePinDecider].
 *
 * This implementation uses a [PinRequirementChecker] to determine whether a PIN should be requested
 * based on the provided [SDKTransactionCard.Magnetic] card information.
 */
internal class DefaultSwipePinDecider : SwipePinDecider {
    /**
     * Determines whether a PIN should be requested for the given [card] and invokes the [decision]
     * callback with the result.
     *
     * @param card The [SDKTransactionCard.Magnetic] representing the card data to evaluate.
     * @param decision Callback invoked with `true` if a PIN should be requested, or `false` otherwise.
     */
    override fun decidePin(
        card: SDKTransactionCard.Magnetic,
        decision: (Boolean) -> Unit
    ) {
        // Decides synchronously, before returning. A null service code still reaches check, as null.
        decision(PinRequirementChecker().check(card.serviceCode?.w0()))
    }
}
