/*
 * Wraps a list of OkHttp interceptors so they can be supplied as one value.
 */
package app.network2

import okhttp3.Interceptor

class InterceptorProvider(val interceptors: List<Interceptor>)
