/*
 * Describes a currency by its ISO 4217 code, symbol, Spanish and English names, an amount factor
 * and its count of decimal digits. The secondary constructors take a numeric code string and
 * resolve it through IsoCurrencyCode.fromNumeric. The shortest of them fills in empty names and a
 * factor of 1.0.
 */
package money

class Currency(
    val isoCode: IsoCurrencyCode,
    val symbol: String,
    val nameEs: String,
    val nameEn: String,
    val amountFactor: Double,
    val exponent: Exponent
): java.io.Serializable {

    /**
     * value is the count of decimal digits. Money allows only scale 0 for ZERO and a scale of up
     * to 2 for TWO.
     */
    enum class Exponent(var value: Int) {
        ZERO(0),
        TWO(2);

        companion object {

        }
    }

    val numericCode: String
        get() = isoCode.numeric
    init {
        // The check reads the numeric string kept in isoCode, so that string must be exactly three
        // characters long.
        require(numericCode.length == 3) { "Los codigos numericos de moneda deben tener 3 caracteres" }
    }

    constructor(code: String, symbol: String, exponent: Exponent) : this(code, symbol, "", "", 1.0, exponent) {}
    constructor(
        code: String,
        symbol: String,
        nameEs: String,
        nameEn: String,
        amountFactor: Double,
        exponent: Exponent
    ) : this(IsoCurrencyCode.fromNumeric(code), symbol, nameEs, nameEn, amountFactor, exponent) {}

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val otherCurrency: Currency = other as Currency

        // Double.compareTo treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the bit-based Double.hashCode used below.
        if (otherCurrency.amountFactor.compareTo(amountFactor) != 0) return false
        // The alphabetic code is not compared; equality uses the numeric code plus the other
        // fields.
        if (numericCode != otherCurrency.numericCode) return false
        if (symbol != otherCurrency.symbol) return false
        if (nameEs != otherCurrency.nameEs) return false
        if (nameEn != otherCurrency.nameEn) return false
        if (exponent != otherCurrency.exponent) return false

        return true
    }

    override fun hashCode(): Int {
        // hashCode uses the same six values that equals compares, so equal currencies hash alike.
        var result = numericCode.hashCode()
        result = 31 * result + symbol.hashCode()
        result = 31 * result + nameEs.hashCode()
        result = 31 * result + nameEn.hashCode()
        result = 31 * result + amountFactor.hashCode()
        result = 31 * result + exponent.hashCode()
        return result
    }

}
