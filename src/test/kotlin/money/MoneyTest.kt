/*
 * Checks Money and MoneyFormatter. format writes the amount in minor units as plain digits and
 * formatMoney follows the locale. Amounts with more decimals than the currency allows are refused,
 * and equality ignores trailing zeros. A currency needs a three-digit numeric code, from which its
 * alphabetic code is looked up.
 */
package money

import money.format.MoneyFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.math.BigDecimal
import java.util.Locale

class MoneyTest {
    private val peso = Currency("032", "$", Currency.Exponent.TWO)
    private val chileanPeso = Currency("152", "$", Currency.Exponent.ZERO)
    private val formatter = MoneyFormatter(Locale("es", "AR"))

    private fun money(amount: String, currency: Currency = peso) = Money(BigDecimal(amount), currency)

    @Test
    fun formatGivesTheAmountInMinorUnitsAsDigits() {
        // With exponent TWO, 1234.5 is 123450 minor units and 0.05 is 5; with ZERO, 1500 stays
        // 1500.
        assertEquals("123450", formatter.format(money("1234.5")))
        assertEquals("5", formatter.format(money("0.05")))
        assertEquals("0", formatter.format(money("0.00")))
        assertEquals("1500", formatter.format(money("1500", chileanPeso)))
        assertEquals("$ 1.234,50", formatter.formatMoney(money("1234.5")))
    }

    @Test
    fun amountsFinerThanTheCurrencyAreRefusedNotRounded() {
        // 1.005 has three decimals where two are allowed, and 1.5 has one where none are.
        assertThrows(IllegalArgumentException::class.java) { money("1.005") }
        assertThrows(IllegalArgumentException::class.java) { money("1.5", chileanPeso) }
    }

    @Test
    fun equalAmountsAndCurrenciesHashAlike() {
        assertEquals(money("1.0"), money("1.00"))
        assertEquals(1, setOf(money("1.0"), money("1.00"), Money(BigDecimal("1"), Currency("032", "$", Currency.Exponent.TWO))).size)
        assertEquals(1, setOf(peso, Currency("032", "$", Currency.Exponent.TWO)).size)
    }

    @Test
    fun currencyTakesItsAlphabeticCodeFromIso4217AndNeedsThreeDigits() {
        assertEquals("ARS", peso.isoCode.alphabetic)
        assertEquals("MXN", Currency("484", "$", Currency.Exponent.TWO).isoCode.alphabetic)
        assertThrows(IllegalArgumentException::class.java) { Currency("32", "$", Currency.Exponent.TWO) }
    }
}
