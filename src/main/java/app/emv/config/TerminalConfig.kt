/*
 * Collects terminal settings through a fluent builder: each setter stores its value in a map keyed
 * by ConfigItem, and build hands that map and the optional PIN encryption algorithm to the private
 * constructor. Values are typed Any, so readers must cast by key: String for codes, capabilities
 * and qualifiers, Money for the CVM limits.
 */
package app.emv.config

import encryption.PinEncryptionAlgorithm
import money.Money

class TerminalConfig private constructor(
    val items: Map<ConfigItem, Any>,
    val pinAlgorithm: PinEncryptionAlgorithm?,
) {
    enum class ConfigItem {
        CountryCode,
        TerminalCapabilities,
        ContactCvmLimit,
        ContactlessCvmLimit,
        TerminalDefaultTransactionQualifiers,
    }

    class Builder {
        private val items = mutableMapOf<ConfigItem, Any>()

        private fun putItem(
            key: ConfigItem,
            value: Any,
        ) = apply {
            // Setting the same key again replaces the earlier value; apply returns the builder so
            // calls can be chained.
            items[key] = value
        }

        fun setCountryCode(value: String) = putItem(ConfigItem.CountryCode, value)

        fun setTerminalCapabilities(value: String) = putItem(ConfigItem.TerminalCapabilities, value)

        fun setContactCvmLimit(value: Money) = putItem(ConfigItem.ContactCvmLimit, value)

        fun setContactlessCvmLimit(value: Money) = putItem(ConfigItem.ContactlessCvmLimit, value)

        fun setTerminalDefaultTransactionQualifiers(value: String) =
            putItem(ConfigItem.TerminalDefaultTransactionQualifiers, value)

        private var pinAlgorithm: PinEncryptionAlgorithm? = null

        fun setPinAlgorithm(algorithm: PinEncryptionAlgorithm) = apply { this.pinAlgorithm = algorithm }

        fun build() = TerminalConfig(items, pinAlgorithm)
    }

    override fun toString(): String = "Items: $items + PinEncryptionAlgorithm: $pinAlgorithm"
}
