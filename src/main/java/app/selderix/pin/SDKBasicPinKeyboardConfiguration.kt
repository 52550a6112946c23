/*
 * Basic PIN keyboard settings; null lists are skipped when mapped, and retries are hidden by
 * default.
 */
package app.selderix.pin

data class SDKBasicPinKeyboardConfiguration(
    val texts: SDKSelderixPinTexts,
    val textSize: List<Short>? = null,
    val margins: List<Short>? = null,
    val backgroundColor: List<Int>? = null,
    val showPinRetries: Boolean = false
)
