/*
 * Groups a configuration type's format and requirement with its list of files.
 */
package app.configuration

data class ConfigurationBundleItem internal constructor(val type: ConfigurationType, val configFormat: FileFormat,
                                             val requirement: ConfigurationRequirements, val files: List<ConfigFile>)
