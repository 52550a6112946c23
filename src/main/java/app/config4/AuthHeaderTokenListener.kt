/*
 * Forwards each received token to the interceptor, overwriting its header value.
 */
package app.config4

import app.network.AuthHeaderInterceptor

class AuthHeaderTokenListener(private val interceptor: AuthHeaderInterceptor) : ConfigProvider {
    override fun onTokenReceived(token: String) {
        interceptor.headerValue = token
    }
}
