/*
 * Gives network code the Endpoint client through this interface.
 */
package app.network2

import app.endpoint.Endpoint

interface EndpointProvider {
    val client: Endpoint
}
