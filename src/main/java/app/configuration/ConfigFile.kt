/*
 * Immutable record of a config file's type, path and signature.
 */
package app.configuration

data class ConfigFile internal constructor(val type: FileType, val path: String, val signature: String)
