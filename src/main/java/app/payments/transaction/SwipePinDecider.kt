package app.payments.transaction

import com.ixvaza.reader.model.card.CardData

/**
 * Decides whether a swiped card asks for a PIN. The answer goes through the callback, so it may
 * come later.
 */
fun interface SwipePinDecider {
    /**
     * decision(true) means the swiped card needs a PIN entered.
     */
    fun decidePin(card: CardData.SwipeCardData, decision: (Boolean) -> Unit)
}
