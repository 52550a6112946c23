package card

/**
 * An EMV application on the card that the cardholder may choose, by its id and display name.
 */
sealed class EmvApp(
    val appId: String,
    val appName: String?,
)
