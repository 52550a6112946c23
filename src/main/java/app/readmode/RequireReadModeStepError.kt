package app.readmode

import app.reader.configurable.ConfigurableReader
import reader.error.ReaderError

/**
 * Keeps the reader error together with the configurable reader it concerns.
 */
data class RequireReadModeStepError(
    val readerError: ReaderError,
    val configurableReader: ConfigurableReader,
)
