/*
 * Holds a serializable token string with its type; equality and hash code use the token and type,
 * and getCachedToken returns the string given at construction.
 */
package app.network

import java.io.Serializable

class AuthToken(mToken: String, type: TokenType) : Serializable {

    enum class TokenType {
        Bearer
    }

    private val token: String = mToken
    private val tokenType: TokenType = type
    /**
     * Set from the same constructor argument as token, and left out of equals and hashCode.
     */
    private val cachedToken: String = mToken

    fun getCachedToken(): String {
        return cachedToken
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthToken) return false

        if (token != other.token) return false
        if (tokenType != other.tokenType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = token.hashCode()
        result = 31 * result + tokenType.hashCode()
        return result
    }

    override fun toString(): String {
        return "AuthToken(mToken=$token, type=$tokenType)"
    }
}
