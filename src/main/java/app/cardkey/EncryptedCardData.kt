/*
 * Holds an encrypted card payload together with the key type it was encrypted under. The public
 * constructors choose the type: a KSN is given only with DUKPT, and fixed-key data carries none.
 */
package app.cardkey

import java.io.Serializable

class EncryptedCardData private constructor(
    var encryptedData: String,
    private var ksn: String?,
    var keyType: KeyType
) : Serializable {

    constructor(
        encryptedData: String
    ) : this(encryptedData, null, KeyType.FIXED_KEY)

    constructor(
        encryptedData: String,
        ksn: String
    ) : this(encryptedData, ksn, KeyType.DUKPT)

    val deviceKey: String?
        get() = null

    val isDukpt: Boolean
        get() = keyType == KeyType.DUKPT

    /**
     * For any key type other than DUKPT this throws IllegalStateException instead of returning
     * null.
     */
    val ksnValue: String
        get() {
            if (isDukpt) {
                return ksn!!
            } else {
                throw IllegalStateException("Non dukpt data")
            }
        }

    /**
     * Compares all three fields, the same three that hashCode hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (other is EncryptedCardData) {
            return (encryptedData == other.encryptedData
                    && ksn == other.ksn
                    && keyType == other.keyType)
        }
        return false
    }

    /**
     * Hashes the same three fields that equals compares, wrapped in a list, so a null ksn is
     * accepted.
     */
    override fun hashCode(): Int = listOf(encryptedData, ksn, keyType).hashCode()

    enum class KeyType {
        DUKPT,
        FIXED_KEY,
        DYNAMIC_KEY,
    }
}
