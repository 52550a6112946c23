/*
 * Base for serializable endpoints that are equal when their endpoint strings match and their
 * header pins hold the same pin values, whatever their order.
 */
package app.endpoint

import app.pinning.CertificatePin
import java.io.Serializable
import java.net.URL

abstract class Endpoint(): Serializable {
    fun sameEndpoint(a: Endpoint, b: Endpoint): Boolean {
        // Two empty endpoints match even if their strings differ; otherwise the strings must be
        // equal.
        return (a.isEmpty() && b.isEmpty()) ||
                a.getEndpoint() == b.getEndpoint()
    }

    fun sameHeaders(
        headersA: List<CertificatePin>?,
        headersB: List<CertificatePin>?): Boolean {

        val csA = headersA?.map { it.pin() }
        val csB = headersB?.map { it.pin() }
        // Pins compare as sets, so order and duplicates are ignored; a null list only matches
        // another null.
        return ((csA != null) && (csB != null) &&
                    csA.containsAll(csB) && csB.containsAll(csA)) ||
                    (csA == null && csB == null)
    }

    abstract fun getEndpoint(): String
    abstract fun getHeaders(): List<CertificatePin>?
    abstract fun getUrl(): URL
    abstract fun isEmpty(): Boolean

    override fun equals(other: Any?): Boolean {
        if (other !is Endpoint) return false
        return sameEndpoint(this, other) &&
                sameHeaders(getHeaders(), other.getHeaders())

    }
}
