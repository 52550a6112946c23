/*
 * Makes reader.config.ConfigurableReader usable from app.reader under the same name.
 */
package app.reader

typealias ConfigurableReader = reader.config.ConfigurableReader
