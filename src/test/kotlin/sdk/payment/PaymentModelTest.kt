/*
 * Checks the Country presets against the ISO 4217 table in nv-i18n's CurrencyCode, and checks that
 * Amounts rejects a net that is not positive.
 */
package sdk.payment

import app.terminal.Country
import com.neovisionaries.i18n.CurrencyCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.math.BigDecimal

class PaymentModelTest {
    private val clp = Currency("152", "CLP", "$", SDKCurrency.CurrencyExponent.ZERO)

    @Test
    fun countryPresetsCarryTheirCurrencysIsoNumericCodeAndMinorDigits() {
        for (country in listOf(Country.chile(), Country.mexico())) {
            // isoCode is parsed as an integer and looked up as the currency's numeric code.
            // currencyCode must equal that enum's name, and numeric must equal its minorUnit.
            val iso = CurrencyCode.getByCode(country.isoCode.toInt())
            assertEquals(country.currencyCode, iso.name)
            assertEquals(iso.minorUnit, country.numeric)
        }
    }

    @Test
    fun amountsNeedAPositiveNet() {
        val tax = AmountBreakdown.TotalAmount(Money(BigDecimal.ZERO, clp))
        assertEquals(BigDecimal("1"), Amounts(Money(BigDecimal("1"), clp), tax, null).net.amount)
        // A zero net throws IllegalArgumentException, while a net of 1 is accepted.
        assertThrows(IllegalArgumentException::class.java) { Amounts(Money(BigDecimal.ZERO, clp), tax, null) }
    }
}
