package app.endpoint

/**
 * Decides whether a url may be used for an endpoint.
 */
interface Validator {
    /**
     * Works on the raw string, so it must cope with empty or malformed input.
     */
    fun isValid(url: String): Boolean
}
