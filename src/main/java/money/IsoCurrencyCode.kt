/*
 * Pairs an ISO 4217 numeric code string with its alphabetic code. fromNumeric looks the alphabetic
 * code up in the nv-i18n CurrencyCode table. Equality and hashing use both strings.
 */
package money

import com.neovisionaries.i18n.CurrencyCode

class IsoCurrencyCode(
    val numeric: String,
    val alphabetic: String
): java.io.Serializable {

    companion object {
        fun fromNumeric(numericCode: String): IsoCurrencyCode {
            // The string is parsed as an integer, so "036" and "36" find the same entry, while
            // numeric keeps the string exactly as given. A non-digit string throws
            // NumberFormatException.
            val isoCurrencyCode = CurrencyCode.getByCode(numericCode.toInt())
            return IsoCurrencyCode(numericCode, isoCurrencyCode.currency.currencyCode)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IsoCurrencyCode) return false

        if (numeric != other.numeric) return false
        if (alphabetic != other.alphabetic) return false

        return true
    }

    override fun hashCode(): Int {
        var result = numeric.hashCode()
        result = 31 * result + alphabetic.hashCode()
        return result
    }

    override fun toString(): String {
        return "ISO4217Code(numeric=$numeric, alphabetic=$alphabetic)"
    }
}
