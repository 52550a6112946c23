/*
 * A labelled tax amount with value equality over amount and label.
 */
package sdk.payment

class Tax {
    /**
     * Both fields are lateinit, so hashCode, toString, or equals against another Tax throw
     * UninitializedPropertyAccessException until they are set.
     */
    lateinit var amount: Money
    lateinit var label: String

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tax) return false

        if (amount != other.amount) return false
        if (label != other.label) return false

        return true
    }

    override fun hashCode(): Int {
        var result = amount.hashCode()
        result = 31 * result + label.hashCode()
        return result
    }

    override fun toString(): String {
        return "SDKTax(amount=$amount, label=$label)"
    }
}
