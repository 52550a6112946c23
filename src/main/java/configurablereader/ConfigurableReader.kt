/*
 * Lets this package name reader.config.ConfigurableReader by its short name.
 */
package configurablereader

typealias ConfigurableReader = reader.config.ConfigurableReader
