package configuration.gson

import app.configuration.ReaderConfigurationBundle

/**
 * Reads the declaration of a reader configuration bundle.
 */
interface ConfigParser {
    /**
     * Turns the JSON text into the bundle.
     */
    fun parse(json: String): ReaderConfigurationBundle
}
