/*
 * Top-level bundle pairing a schema number with its configuration items.
 */
package app.configuration

data class ReaderConfigurationBundle internal constructor(val schema: Int, val configurationBundleItems: List<ConfigurationBundleItem>)
