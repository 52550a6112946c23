/*
 * Bundles a reader error with the reader, reader info and read settings that were active when it
 * occurred.
 */
package app.cardflow

import reader.config.ConfigurableReader
import app.reader.info.ReaderInfo
import app.transaction2.ReadConfig
import reader.error.ReaderError

data class StartWaitingCardStepError(
    val readerError: ReaderError,
    val configurableReader: ConfigurableReader,
    val readerInfo: ReaderInfo,
    val readConfig: ReadConfig
)
