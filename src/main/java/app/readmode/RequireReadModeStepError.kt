/*
 * Immutable value pairing a ReaderError with a ConfigurableReader.
 */
package app.readmode

import reader.config.ConfigurableReader
import reader.error.ReaderError

data class RequireReadModeStepError(
    val readerError: ReaderError,
    val configurableReader: ConfigurableReader,
)
