package card

import pos.reader.CardReadMode

/**
 * The card as the SDK shows it once read: masked, with no track or PIN data.
 */
sealed class CardData(
    val cardHolderName: String?,
    val maskedPan: String?,
) {
    /**
     * A swiped card. hasPin is true when a PIN was entered for it.
     */
    class SwipeCardData(
        cardHolderName: String?,
        maskedPan: String?,
        val serviceCode: String?,
        val hasPin: Boolean,
    ) : CardData(cardHolderName, maskedPan)

    /**
     * A chip or contactless read, with the EMV application used and the cardholder verification
     * when the reader reports them.
     */
    class ChipCardData(
        val readMode: CardReadMode,
        cardHolderName: String?,
        maskedPan: String?,
        val emvApp: EmvApp?,
        val cvmMethod: CvmMethod?,
    ) : CardData(cardHolderName, maskedPan)
}
