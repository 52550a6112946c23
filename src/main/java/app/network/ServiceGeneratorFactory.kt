/*
 * Creates and initializes a ServiceGenerator whose Gson uses the date pattern yyyy-MM-dd-HH:mm:ss
 * and has every registered adapter applied to the same builder, so callers receive a generator
 * ready for createService.
 */
package app.network

import app.network2.EndpointProvider
import app.network2.InterceptorProvider
import app.network.response.ResponseAdapterFactory
import com.ixvaza.cps.utils.api.GsonAdapterRegistration
import com.google.gson.GsonBuilder

class ServiceGeneratorFactory(
        private val endpointProvider: EndpointProvider,
        private val adapterList: List<GsonAdapterRegistration>,
        private val consumerInterceptors: InterceptorProvider,
        private val networkResponseAdapterFactory: ResponseAdapterFactory
) {

    fun createServiceGenerator(): ServiceGenerator {
        return GsonBuilder().apply {
            setDateFormat("yyyy-MM-dd-HH:mm:ss")
            // Adapters are registered in list order.
            adapterList.forEach { it.registerWith(this) }
        }.let { gsonBuilder ->
            ServiceGenerator(endpointProvider, gsonBuilder, consumerInterceptors, networkResponseAdapterFactory).apply {
                initialize()
            }
        }
    }
}
