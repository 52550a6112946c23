package g3

/**
 * Alias only: values pass freely between this name and reader.config.ConfigurableReader.
 */
typealias ConfigurableReader = reader.config.ConfigurableReader
