package app.terminal

import pos.reader.CardReadMode

enum class CardEntryType {
    Swipe,
    Chip,
    Contactless;

    companion object {
        /**
         * Maps the reader SDK's read mode to the app's entry type; Nfc becomes Contactless.
         */
        fun fromSdk(sdkCardEntryType: CardReadMode): CardEntryType {
            val answer = when (sdkCardEntryType) {
                CardReadMode.Swipe -> Swipe
                CardReadMode.Chip -> Chip
                // Any other SDK mode throws IllegalArgumentException instead of being mapped to a
                // default.
                CardReadMode.Nfc -> Contactless
                else -> throw IllegalArgumentException("Unknown card entry type")
            }
            return answer
        }
    }
}
