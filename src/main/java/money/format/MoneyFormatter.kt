/*
 * Turns Money into text in two forms. formatMoney joins the trimmed currency symbol, a space and
 * the amount formatted for the locale with grouping. Only exponent TWO gets exactly two decimals.
 * format keeps only the digits of that text and strips leading zeros.
 */
package money.format

import money.Currency
import money.Money
import money.MoneyConverter
import java.text.NumberFormat
import java.util.Locale

class MoneyFormatter(private val locale: Locale) : MoneyConverter {
    override fun format(money: Money): String {
        val formatted = formatMoney(money)
        // we remove all non-digit characters
        val rawValue = formatted.replace("[^0-9]".toRegex(), "")
        // we remove all leading zeros except the last one if the string contains zeros only
        return rawValue.replaceFirst("^0+(?!$)".toRegex(), "")
    }

    fun <T : Any> formatWithGrouping(
        symbol: String,
        exponent: Currency.Exponent,
        amount: T
    ): String {
        val hasDecimalPlaces = exponent == Currency.Exponent.TWO
        val formatter = NumberFormat.getInstance(locale)
        formatter.isGroupingUsed = true
        if (hasDecimalPlaces) {
            formatter.maximumFractionDigits = 2
            formatter.minimumFractionDigits = 2
        } else {
            formatter.isParseIntegerOnly = true
        }
        // With an English locale, symbol "$", exponent TWO and amount 1234.5, this yields
        // 1,234.50, so formatMoney returns "$ 1,234.50" and format returns 123450.
        val formattedAmount = formatter.format(amount)

        // 1. trim whitespace around currency symbol
        var startIndex = 0
        // Moves forward to the first character above a space, then backward to the last one, as
        // String.trim does. An empty or all-whitespace symbol leaves startIndex past endIndex,
        // which gives an empty prefix.
        var endIndex = symbol.length - 1
        var foundStart = false
        while (startIndex <= endIndex) {
            val char = if (foundStart) symbol[endIndex] else symbol[startIndex]
            val ws = char.code <= ' '.code
            if (!foundStart) {
                if (!ws) foundStart = true else startIndex++
            } else {
                if (!ws) break else endIndex--
            }
        }
        return symbol.subSequence(startIndex, endIndex + 1).toString() + " " + formattedAmount
    }

    fun formatMoney(money: Money): String {
        val symbol = money.currency.symbol
        val exponent = money.currency.exponent
        val amount = money.amount
        return formatWithGrouping(symbol, exponent, amount)
    }
}
