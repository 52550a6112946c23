package payment.gateway

/** Data schemes of a [GwSensitiveDataItem]. **/
sealed class DataScheme(val encryptedData: String?) {
    /** An encrypted entity. */
    class EncryptedDataScheme(
        encryptedData: String
    ) : DataScheme(encryptedData)

    /** An encrypted entity and its key label **/
    class KeyedDataScheme(
        val label: String?,
        encryptedData: String
    ) : DataScheme(encryptedData)

    /** A clear data entity. */
    class PlainDataScheme : DataScheme(null) {
        /**
         * Only PlainDataScheme carries these mutable fields; its encryptedData is always null.
         */
        var maskedData: String? = null
        var keyLabel: String? = null
    }
}
