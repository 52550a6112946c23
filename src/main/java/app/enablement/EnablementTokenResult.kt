package app.enablement

/**
 * The caller's answer to a reader that asks for an enablement token: the token, or a refusal with
 * its reason.
 */
sealed class EnablementTokenResult {
    data class Token(val value: String) : EnablementTokenResult()

    /**
     * reason may be null when the caller gives none.
     */
    data class Rejected(val reason: String?) : EnablementTokenResult()
}
