/*
 * Holds transaction settings as an untyped key-to-value map and turns them into an SDK
 * TerminalConfig. toSdkConfig casts each value according to its key, so every key must be stored
 * with the type its branch expects.
 */
package app.config

import sdk.payment.SDKCurrency as Currency
import sdk.payment.Money as SDKMoney
import encryption.PinEncryptionAlgorithm as PinAlgorithm
import app.emv.config.TerminalConfig

class TransactionConfig private constructor(
  val entries: Map<ConfigKey, Any?>,
) {
  class Builder {
    val entries: MutableMap<ConfigKey, Any> = mutableMapOf()

    fun build() = TransactionConfig(
      entries,
    )
  }

  enum class ConfigKey {
    CountryCode,
    TerminalCapabilties,
    ContactCvmLimit,
    ContactlessCvmLimit,
    TerminalDefaultTransactionQualifiers,
  }

  /**
   * Copies the amount, numeric code and symbol from the SDK Money into a money.Money, and maps the
   * exponent through toQualifier.
   */
  fun toSdkMoney(sdkMoney: SDKMoney) = money.Money(
    sdkMoney.amount,
    money.Currency(
      sdkMoney.currency.numericCode,
      sdkMoney.currency.symbol,
      sdkMoney.currency.exponent.toQualifier(),
    )
  )

  /**
   * The when has no else branch, so it covers every CurrencyExponent value; adding a value to that
   * enum stops this from compiling.
   */
  fun Currency.CurrencyExponent.toQualifier() = when (this) {
    Currency.CurrencyExponent.ZERO -> money.Currency.Exponent.ZERO
    Currency.CurrencyExponent.TWO -> money.Currency.Exponent.TWO
  }

  fun toSdkConfig(): TerminalConfig {
    // DUKPT is set before any entries are applied, whatever the map holds.
    val terminalConfigBuilder = TerminalConfig.Builder()
      .setPinAlgorithm(PinAlgorithm.DUKPT)
    // A key missing from the map leaves the builder's own setting; a value of the wrong type makes
    // its cast throw.
    entries.forEach { (key, value) ->
      when (key) {
        ConfigKey.CountryCode -> terminalConfigBuilder.setCountryCode(value as String)
        ConfigKey.TerminalCapabilties -> terminalConfigBuilder.setTerminalCapabilities(
          value as String
        )
        ConfigKey.ContactCvmLimit -> terminalConfigBuilder.setContactCvmLimit(
          toSdkMoney(value as SDKMoney)
        )
        ConfigKey.ContactlessCvmLimit -> terminalConfigBuilder.setContactlessCvmLimit(
          toSdkMoney(value as SDKMoney)
        )
        ConfigKey.TerminalDefaultTransactionQualifiers -> terminalConfigBuilder.setTerminalDefaultTransactionQualifiers(
          value as String
        )
      }
    }
    return terminalConfigBuilder.build()
  }

  override fun equals(other: Any?): Boolean =
    other is TransactionConfig && entries == other.entries
}
