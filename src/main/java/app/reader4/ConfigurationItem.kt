/*
 * Pairs a ConfigItem key with a typed value, so validation errors can name the key.
 */
package app.reader4

import app.emv.config.TerminalConfig.ConfigItem

data class ConfigurationItem<T>(val key: ConfigItem, val value: T)
