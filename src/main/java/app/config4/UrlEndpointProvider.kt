package app.config4

import app.endpoint.Endpoint
import app.endpoint.EndpointFactory
import app.endpoint.EndpointProvider

class UrlEndpointProvider(private val url: String, private val endpointFactory: EndpointFactory) : EndpointProvider {
    /**
     * Each call asks the factory for a new endpoint for the same url.
     */
    override fun createEndpoint(): Endpoint {
        return endpointFactory.createEndpoint(url)
    }
}
