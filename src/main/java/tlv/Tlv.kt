package tlv

import emv.tlv.TlvElement
import java.util.Locale

/**
 * One TLV of a host answer, with its tag in upper case ("8A", "89").
 */
class Tlv(private val element: TlvElement) {
    /**
     * Locale.ROOT keeps the upper case the same whatever the device locale.
     */
    fun tag(): String = element.tag.uppercase(Locale.ROOT)

    fun value(): String = element.value
}
