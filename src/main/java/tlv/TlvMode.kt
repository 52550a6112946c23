/*
 * Maps TLV modes to their text; fromValue throws RuntimeException on unmatched text.
 */
package tlv

enum class TlvMode(val value: String) {
    CONTACT("contact"),
    CONTACTLESS("contactless"),
    GENERAL("general");

    companion object {
        fun fromValue(value: String): TlvMode = entries.firstOrNull { it.value == value }
                ?: throw RuntimeException("wrong TLV mode")
    }
}
