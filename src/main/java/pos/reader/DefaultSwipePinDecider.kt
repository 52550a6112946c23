package pos.reader

import card.reader.PinRequirementChecker
import card.CardData

/**
 * Default implementation of [SwipePinDecider].
 *
 * This implementation uses a [PinRequirementChecker] to determine whether a PIN should be requested
 * based on the provided [CardData.SwipeCardData] card information.
 */
internal class DefaultSwipePinDecider : SwipePinDecider {
    /**
     * Determines whether a PIN should be requested for the given [card] and invokes the [decision]
     * callback with the result.
     *
     * @param card The [CardData.SwipeCardData] representing the card data to evaluate.
     * @param decision Callback invoked with `true` if a PIN should be requested, or `false` otherwise.
     */
    override fun decidePin(
        card: CardData.SwipeCardData,
        decision: (Boolean) -> Unit
    ) {
        // Decides synchronously, before returning. A null service code still reaches check, as null.
        decision(PinRequirementChecker().check(card.serviceCode?.trim()))
    }
}
