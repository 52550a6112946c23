/*
 * Reports at once whether a swiped card needs a PIN, judged from its trimmed, possibly null
 * service code.
 */
package card.reader

import app.payments.transaction.SwipePinDecider
import com.ixvaza.reader.model.card.CardData

class CardDecisionHandler : SwipePinDecider {
    override fun decidePin(card: CardData.SwipeCardData, decision: (Boolean) -> Unit) {
        decision(PinRequirementChecker().check(card.serviceCode?.trim()))
    }
}
