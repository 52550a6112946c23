package sdk.payment

/**
 * The authorization code may be null when none is available.
 */
data class SDKCancelData(
    val authorizationCode: String?,
)

/** The data of an approved cancellation, as the transaction states name it. */
typealias CancelData = SDKCancelData
