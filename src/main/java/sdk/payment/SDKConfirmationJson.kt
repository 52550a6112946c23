package sdk.payment

/**
 * Pairs the JSON text with the auth token as a plain string rather than as SDKAuthenticationToken.
 */
data class SDKConfirmationJson(val json: String, val authToken: String)

/** A confirmation already built as JSON, as the confirmation states name it. */
typealias ConfirmationData = SDKConfirmationJson
