/*
 * Six required keyboard strings, copied field by field by toPinTextsDto.
 */
package app.selderix.pin

data class SDKSelderixPinTexts(
    val title: String,
    val message: String,
    val pinRetriesText: String,
    val okText: String,
    val cancelText: String,
    val deleteText: String
)
