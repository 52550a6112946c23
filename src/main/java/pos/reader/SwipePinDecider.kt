/*
 * Fun interface, so a lambda can report the PIN decision through the callback.
 */
package pos.reader

import card.CardData

fun interface SwipePinDecider {
    fun decidePin(card: CardData.SwipeCardData, decision: (Boolean) -> Unit)
}
