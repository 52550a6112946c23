package app.endpoint

import app.pinning.CertificatePin
import java.net.URL

/**
 * The endpoint of an empty url: it has no pins and no URL.
 */
class EmptyEndpoint : Endpoint() {
    override fun getEndpoint(): String = ""
    override fun getHeaders(): List<CertificatePin>? = null
    /**
     * Callers must check isEmpty first; asking this endpoint for its URL always throws.
     */
    override fun getUrl(): URL = throw IllegalStateException("An empty endpoint has no URL")
    override fun isEmpty(): Boolean = true
}
