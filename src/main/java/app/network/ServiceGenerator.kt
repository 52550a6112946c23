/*
 * Builds one Retrofit instance for the endpoint provider's client: an OkHttp client pinned to the
 * client's host, with the consumer interceptors, 120-second connect and read timeouts and its own
 * connection pool, plus Gson conversion and the given call adapter factory. initialize must run
 * before createService, and its order is required: createOkHttpClientBuilder reads the pinner, and
 * buildRetrofit reads retrofitBuilder.
 */
package app.network

import app.network2.EndpointProvider
import app.network2.InterceptorProvider
import app.network.response.ResponseAdapterFactory
import com.google.gson.GsonBuilder
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ServiceGenerator(
        var endpointProvider: EndpointProvider,
        private val gsonBuilder: GsonBuilder,
        private val consumerInterceptors: InterceptorProvider,
        private val networkResponseAdapterFactory: ResponseAdapterFactory
) {

    private lateinit var certificatePinner: CertificatePinner
    private var retrofitBuilder: Retrofit.Builder? = null
    private lateinit var retrofit: Retrofit

    fun initialize() {
        certificatePinner = buildCertificatePinner()
        retrofitBuilder = createRetrofitBuilder()
        retrofit = buildRetrofit(createOkHttpClientBuilder())
    }

    fun buildCertificatePinner(): CertificatePinner = CertificatePinner.Builder()
            .apply {
                // Every pin from getPinEntries is bound to the host of the client's URL; if
                // getPinEntries returns null, the pinner has no pins.
                getPinEntries()?.forEach {
                    add(endpointProvider.client.getUrl().host, it.pin())
                }
            }.build()

    fun buildRetrofit(builder: OkHttpClient.Builder): Retrofit {
        consumerInterceptors.interceptors.forEach {
            builder.addInterceptor(it)
        }

        builder.connectTimeout(120, TimeUnit.SECONDS)
        builder.readTimeout(120, TimeUnit.SECONDS)
        // Keeps at most 5 idle connections, each evicted after 10 minutes idle.
        builder.connectionPool(ConnectionPool(5, 10, TimeUnit.MINUTES))

        val okHttpClient = builder.build()

        return retrofitBuilder!!
                .client(okHttpClient)
                .build()
    }

    fun createOkHttpClientBuilder(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        builder.certificatePinner(certificatePinner)
        return builder
    }

    fun createRetrofitBuilder(): Retrofit.Builder {
        return Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addCallAdapterFactory(networkResponseAdapterFactory)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
    }

    @Throws(IllegalStateException::class)
    fun <S : Any> createService(serviceClass: Class<S>): S {
        // Before initialize has run, retrofitBuilder is still null and this throws.
        if (retrofitBuilder == null) throw IllegalArgumentException("Service generator is not initialized")
        return retrofit.create(serviceClass)
    }

    fun getBaseUrl() = endpointProvider.client.getEndpoint()

    fun getPinEntries() = endpointProvider.client.getHeaders()

    companion object
}
