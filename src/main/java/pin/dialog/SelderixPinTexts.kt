/*
 * Holds the six dialog strings that PinKeyboardPayload.toMap reads.
 */
package pin.dialog

data class SelderixPinTexts(
    val title: String,
    val message: String,
    val pinRetriesText: String,
    val okText: String,
    val cancelText: String,
    val deleteText: String
)
