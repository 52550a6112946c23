/*
 * Wraps an authentication token string and throws on construction when it is empty.
 */
package sdk.payment

data class SDKAuthenticationToken(val token: String) {
    init {
        require(token.isNotEmpty()) { "authentication token can't be empty. Use a valid token" }
    }
}
