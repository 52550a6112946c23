/*
 * Copies each outgoing OkHttp request, sets one shared value under every configured header name,
 * and proceeds down the chain with the copy; headerValue is read on each call, so updating it
 * affects later requests.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.Response

open class AuthHeaderInterceptor(
        private val headerNames: List<String>,
        open var headerValue: String?
) : Interceptor {

    constructor(headerName: String, headerValue: String? = null)
            : this(listOf(headerName), headerValue)

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalRequestBuilder = originalRequest.newBuilder()
        headerNames.forEach {
            // A null or empty value leaves the request unchanged.
            headerValue?.takeIf { value -> value.isNotEmpty() }?.let { notNullHeaderValue ->
                originalRequestBuilder.header(it, notNullHeaderValue)
            }
        }
        val request = originalRequestBuilder.method(originalRequest.method(), originalRequest.body()).build()

        return chain.proceed(request)
    }
}
