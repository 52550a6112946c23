/*
 * Holds the pin keyboard dialog settings and flattens them into the map that PinCommand merges.
 * The Builder starts from seven-entry default arrays for text sizes, margins and colors, and each
 * setter replaces a whole array with the caller's array without checking its length. toMap builds
 * the message through dialogMessage and puts the one margins array under all four margin keys.
 */
package pin.dialog

import android.graphics.Color

/**
 * Pin keyboard dialog settings: texts, text sizes, margins and colors,
 * passed on as a map by [toMap].
 */
class PinKeyboardPayload(
    val texts: SelderixPinTexts,
    val textSize: ShortArray,
    val margins: ShortArray,
    val backgroundColor: IntArray,
    val showPinTryTimes: Boolean
) {

    companion object

    class Builder {
        private var textSize = shortArrayOf(
            20,
            20,
            20,
            28,
            20,
            20,
            20,
        )
        private var margins = shortArrayOf(
            10,
            10,
            10,
            10,
            10,
            10,
            10,
        )
        private var backgroundColor = intArrayOf(
                0xFF0C9213.toInt(),
                0xFF0C9213.toInt(),
                0x00000000,
                0x00000000,
                Color.RED,
                0xFFFFFE00.toInt(),
                0xFF0C9213.toInt()
            )

        private var showPinTryTimes = false

        /**
         * toMap reads this flag twice: it stores it in the map and uses it to choose the dialog
         * message.
         */
        fun showPinTryTime(showPinTryTimes: Boolean) = apply { this.showPinTryTimes = showPinTryTimes }

        fun setBackgroundColor(backgroundColor: IntArray) =
            apply { this.backgroundColor = backgroundColor }

        fun setMargins(margins: ShortArray) =
            apply { this.margins = margins }

        fun setTextSize(textSize: ShortArray) =
            apply { this.textSize = textSize }

        /**
         * backgroundColor is passed by position as the fourth argument, which matches the
         * constructor's order.
         */
        fun build(
            texts: SelderixPinTexts
        ) =
            PinKeyboardPayload(
                texts = texts,
                textSize = textSize,
                margins = margins,
                backgroundColor,
                showPinTryTimes = showPinTryTimes
            )
    }

    /**
     * With message "Enter PIN", pinRetriesText "2 left" and true, this returns "Enter PIN\n2
     * left". With false, it returns only "Enter PIN".
     */
    fun dialogMessage(showPinTryTimes: Boolean): String =
        if (showPinTryTimes) "${texts.message}\n${texts.pinRetriesText}" else texts.message

    fun toMap(): Map<String, Any> = mapOf(
        "title" to texts.title,
        "message" to dialogMessage(showPinTryTimes),
        "okText" to texts.okText,
        "cancelText" to texts.cancelText,
        "deleteText" to texts.deleteText,
        "textSize" to textSize,
        "leftMargin" to margins,
        "topMargin" to margins,
        "rightMargin" to margins,
        "bottomMargin" to margins,
        "backgroundColor" to backgroundColor,
        "showPinTryTimes" to showPinTryTimes
    )
}
