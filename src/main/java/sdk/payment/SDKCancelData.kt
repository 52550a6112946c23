package sdk.payment

/**
 * The authorization code may be null when none is available.
 */
data class SDKCancelData(
    val authorizationCode: String?,
)
