/*
 * Lets code in the reader package name reader.config.ConfigurableReader directly.
 */
package reader

typealias ConfigurableReader = reader.config.ConfigurableReader
