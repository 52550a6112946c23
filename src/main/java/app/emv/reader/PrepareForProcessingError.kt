/*
 * Pairs a reader error with the configurable reader it concerns.
 */
package app.emv.reader

import reader.config.ConfigurableReader
import reader.error.ReaderError

data class PrepareForProcessingError(
    val readerError: ReaderError,
    val configurableReader: ConfigurableReader,
)
