/*
 * Holds the settings for an API client: an endpoint, interceptors wrapped in an
 * InterceptorProvider, an OkHttp authenticator and a connection warm-up flag. They are collected
 * on a mutable builder whose build takes the endpoint last.
 */
package configuration

import app.network2.InterceptorProvider
import okhttp3.Authenticator
import okhttp3.Interceptor

data class ApiConfiguration(
    val endpoint: String,
    val lastToAddInterceptors: InterceptorProvider,
    val authenticator: Authenticator,
    val shouldWarmUpConnection: Boolean
) {

    class ApiConfigurationBuilder {
        val interceptors: MutableList<Interceptor> = mutableListOf()
        /**
         * Defaults to OkHttp's Authenticator.NONE, which answers no authentication challenge.
         */
        var authenticator: Authenticator = Authenticator.NONE
        private var shouldWarmUpConnection: Boolean = false

        fun setShouldWarmUpConnection(shouldWarmUpConnection: Boolean): ApiConfigurationBuilder {
            this.shouldWarmUpConnection = shouldWarmUpConnection
            return this
        }

        /**
         * The endpoint is a build argument rather than builder state, so every built configuration
         * has one.
         */
        fun build(endpoint: String) = ApiConfiguration(
            endpoint = endpoint,
            lastToAddInterceptors = InterceptorProvider(interceptors),
            authenticator = authenticator,
            shouldWarmUpConnection = shouldWarmUpConnection
        )
    }
}
