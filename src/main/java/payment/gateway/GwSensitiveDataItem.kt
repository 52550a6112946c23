/*
 * Pairs a SensitiveDataLabel with the DataScheme that carries the value, and gives the pair value
 * equality over both fields.
 */
package payment.gateway

class GwSensitiveDataItem(
    val label: SensitiveDataLabel,
    val scheme: DataScheme
) {
    enum class SensitiveDataLabel {
        CARD_DATA,
        PINBLOCK
    }

    override fun toString(): String {
        return "GwSensitiveDataItem(label=$label, scheme=$scheme)"
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + label.hashCode()
        result = 31 * result + scheme.hashCode()

        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GwSensitiveDataItem) return false
        if (this.label != other.label) return false
        // DataScheme classes do not override equals, so this compares the schemes by identity. Two
        // items built from separate but identical schemes are therefore unequal, and hashCode
        // likewise uses the scheme's identity hash.
        if (this.scheme != other.scheme) return false

        return true
    }
}

/** The name the gateway client's users write for GwSensitiveDataItem. */
typealias SensitiveDataItem = GwSensitiveDataItem
