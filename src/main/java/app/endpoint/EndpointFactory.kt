/*
 * Builds a validated URL endpoint for any non-empty string, or an empty endpoint otherwise.
 */
package app.endpoint

import app.pinning.CertificatePin

class EndpointFactory(val validator: Validator) {
    fun createEndpoint(url: String, headers: List<CertificatePin>? = null): Endpoint = if(url.isNotEmpty()) {
        UrlEndpoint(url, validator, headers)
    } else {
        EmptyEndpoint()
    }
}
