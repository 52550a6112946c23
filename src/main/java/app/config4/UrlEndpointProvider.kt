package app.config4

import app.endpoint.Endpoint
import app.endpoint.EndpointFactory
import app.network2.EndpointProvider

class UrlEndpointProvider(private val url: String, private val endpointFactory: EndpointFactory) : EndpointProvider {
    /**
     * Each read asks the factory for a new endpoint for the same url.
     */
    override val client: Endpoint
        get() = endpointFactory.createEndpoint(url)
}
