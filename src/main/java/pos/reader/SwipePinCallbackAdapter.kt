package pos.reader

import app.mapping.mapCardToSdkModel
import app.payments.transaction.SwipePinDecider as TransactionSwipePinDecider
import card.CardData

class SwipePinCallbackAdapter(
    private val sdkSwipePinDecider: SwipePinDecider,
) : TransactionSwipePinDecider {

    override fun decidePin(
        card: com.ixvaza.reader.model.card.CardData.SwipeCardData,
        decision: (Boolean) -> Unit,
    ) {
        // The cast throws ClassCastException if the mapper returns anything other than SwipeCardData.
        val cardData = card.mapCardToSdkModel() as CardData.SwipeCardData
        // The callback is passed on unchanged, so the SDK decider answers the transaction layer
        // directly.
        sdkSwipePinDecider.decidePin(cardData, decision)
    }
}
