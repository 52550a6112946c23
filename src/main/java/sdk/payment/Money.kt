/*
 * Pairs a BigDecimal amount with its currency.
 */
package sdk.payment

import java.math.BigDecimal

/**
 * The generated equals compares amount with BigDecimal.equals, which counts scale, so 1.0 and 1.00
 * give unequal Money.
 */
data class Money(
        val amount: BigDecimal,
        val currency: Currency
) {
    constructor(amount: BigDecimal,
                currencyNumericCode: String,
                currencyAlphabeticCode: String,
                currencySymbol: String) : this(amount,
                Currency(currencyNumericCode, currencyAlphabeticCode, currencySymbol))

    override fun toString(): String {
        return "SDKMoney(amount=$amount, currency=$currency)"
    }
}
