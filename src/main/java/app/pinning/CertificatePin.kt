package app.pinning

/**
 * One certificate pin of an endpoint, in OkHttp's form ("sha256/…").
 */
class CertificatePin(private val pin: String) {
    /**
     * Returned as given, so it must already carry the sha256/ prefix.
     */
    fun pin(): String = pin
}
