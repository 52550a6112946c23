package sdk.payment

data class SDKCurrency(
    val numericCode: String,
    val alphabeticCode: String,
    val symbol: String,
    val exponent: CurrencyExponent = CurrencyExponent.TWO
) {
    companion object;

    /**
     * The exponent is the number of minor-unit digits, either 0 or 2; TWO is the default.
     */
    enum class CurrencyExponent {
        ZERO, TWO
    }
}

/** The SDK currency, as Money, the plugin and the terminal configuration name it. */
typealias Currency = SDKCurrency
