/*
 * Turns a ConfigItem map into tag-plus-value strings and encodes the contactless CVM limit as
 * twelve digits. Each value is type-checked, wrapped in a ConfigurationItem and run through
 * requireLength or requireHex. These return the wrapper or throw InvalidConfigurationException
 * naming the key. Money is scaled by its currency exponent and zero-padded by formatTwelveDigits.
 */
package app.reader4

import app.reader.error.InvalidInputException as InvalidConfigurationException
import app.emv.config.TerminalConfig.ConfigItem
import money.Currency
import money.Money
import java.math.BigDecimal
import java.util.Locale

/**
 * Emits one string per entry in map iteration order: the tag hex followed directly by the value,
 * with no length field. Any bad entry throws and aborts the whole list.
 */
fun Map<ConfigItem, *>.toTlvList(): List<String> {
    val tlvList = mutableListOf<String>()
    this.forEach {
        val row = StringBuilder()
        when (it.key) {
            ConfigItem.CountryCode -> {
                val macrCode = (it.value as? String)
                    ?: throw InvalidConfigurationException("${it.key} configuration must be a ${String::class.simpleName}")
                row.append("9F1A")
                // The length check runs first, so a wrong-length string fails on length even if it
                // is also not hex; "0826" gives "9F1A0826".
                row.append(requireHex(requireLength(ConfigurationItem(it.key, macrCode), 4)).value)
            }

            ConfigItem.TerminalCapabilities -> {
                val terminalCapabilities = (it.value as? String)
                    ?: throw InvalidConfigurationException("${it.key} configuration must be a ${String::class.simpleName}")
                row.append("9F33")
                row.append(requireHex(requireLength(ConfigurationItem(it.key, terminalCapabilities), 6)).value)
            }

            ConfigItem.ContactlessCvmLimit -> {
                val value = (it.value as? Money)
                    ?: throw InvalidConfigurationException("${it.key} configuration must be a ${Money::class.simpleName}")
                row.append("DF21")
                // 50.00 in a two-decimal currency gives DF21000000005000.
                row.append(formatTwelveDigits(ConfigurationItem(it.key, value).value.scaledAmount()))
            }

            ConfigItem.ContactCvmLimit -> {
                val value = (it.value as? Money)
                    ?: throw InvalidConfigurationException("${it.key} configuration must be a ${Money::class.simpleName}")
                row.append("DF78")
                row.append(formatTwelveDigits(ConfigurationItem(it.key, value).value.scaledAmount()))
            }

            ConfigItem.TerminalDefaultTransactionQualifiers -> {
                val value = (it.value as? String)
                    ?: throw InvalidConfigurationException("${it.key} configuration must be a ${String::class.simpleName}")
                row.append("9F66")
                // Only hex is checked here, and any length is accepted.
                row.append(requireHex(ConfigurationItem(it.key, value)).value)
            }
        }
        tlvList.add(row.toString())
    }
    return tlvList
}

fun Map<ConfigItem, *>.encodeContactlessCvmLimit(): String {
    // A missing key reads as null and throws the same way as a wrong type.
    val value = (this[ConfigItem.ContactlessCvmLimit] as? Money)
        ?: throw InvalidConfigurationException("ReaderConfiguration.Type.ContactlessCvmLimit configuration must be a BigDecimalMoney")
    return formatTwelveDigits(value.scaledAmount())
}

// A two-decimal currency's amount gets scale 2, so the twelve digits count cents.
private fun Money.scaledAmount(): BigDecimal = when (currency.exponent) {
    Currency.Exponent.ZERO -> amount
    // setScale without a rounding mode throws ArithmeticException when the amount has more than
    // two decimals.
    Currency.Exponent.TWO -> amount.setScale(2)
}

// Strips every non-digit character and left-pads the result to twelve digits.
fun formatTwelveDigits(amount: BigDecimal): String {
    var formatted = amount.toPlainString()
    // Dropping the point turns 12.34 into 1234, and a minus sign is also dropped.
    formatted = formatted.replace("[^0-9]".toRegex(), "")
    // toInt throws NumberFormatException past the Int range, so more than ten digits fail.
    return String.format(Locale.getDefault(), "%012d", formatted.toInt())
}

fun Map<ConfigItem, *>.encodeContactlessCvmAmount(): String {
    val value = (this[ConfigItem.ContactlessCvmLimit] as? Money)
        ?: throw InvalidConfigurationException("ReaderConfiguration.Type.ContactlessCvmLimit configuration must be a BigDecimalMoney")
    return formatAmount(value)
}

// Adds one minor unit of the currency before formatting.
fun formatAmount(amount: Money): String {
    return amount
        .let {
            when (it.currency.exponent) {
                Currency.Exponent.ZERO -> it.amount.add(BigDecimal.valueOf(1))
                // The sum keeps the larger scale: 50.00 plus 0.01 gives 50.01, formatted as
                // 000000005001.
                Currency.Exponent.TWO -> it.amount.add(BigDecimal(0.01.toString()))
            }
        }
        .let { formatTwelveDigits(it) }
}

fun requireHex(reference: ConfigurationItem<String>): ConfigurationItem<String> {
    // Allows one leading minus sign and needs at least one digit, so an empty string fails. The
    // count of digits is not checked.
    if (!reference.value.matches("-?[0-9a-fA-F]+".toRegex()))
        throw InvalidConfigurationException("${reference.key} configuration must be an hexadecimal value. Received: ${reference.value}")
    return reference
}

fun requireLength(
    reference: ConfigurationItem<String>,
    expectedLength: Int
): ConfigurationItem<String> {
    // Counts characters, so six here means six hex digits.
    if (reference.value.length != expectedLength)
        throw InvalidConfigurationException("${reference.key} configuration must has lenght : $expectedLength. Lenght was: ${reference.value.length}")
    return reference
}
