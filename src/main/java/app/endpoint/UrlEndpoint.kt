/*
 * Endpoint backed by a URL string that must pass the validator; the stored form always ends with a
 * slash.
 */
package app.endpoint

import app.pinning.CertificatePin
import java.net.URL

internal class UrlEndpoint(anEndpoint: String, validator: Validator, headers: List<CertificatePin>?) : Endpoint() {
    private val endpoint: String
    private val headers: List<CertificatePin>?
    private val url: URL
    init {
        require(validator.isValid(anEndpoint)) { "Couldn't create Endpoint for provided URL '$anEndpoint'"}
        endpoint = if(anEndpoint.endsWith("/")) anEndpoint else anEndpoint + "/"
        url = URL(getEndpoint())
        this.headers = headers
    }
    override fun getEndpoint(): String = endpoint
    override fun getHeaders(): List<CertificatePin>? = headers
    override fun getUrl(): URL = url
    override fun isEmpty(): Boolean = false
}
