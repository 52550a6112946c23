/*
 * Carries the reader's online result, together with the reader, reader info and read settings used
 * to obtain it.
 */
package app.cardflow

import reader.config.ConfigurableReader
import app.reader.info.ReaderInfo
import app.state.ReaderState
import app.transaction2.ReadConfig

data class StartCardWaitingResult(
    val configurableReader: ConfigurableReader,
    val readerResult: ReaderState.OnlineResultState,
    val readerInfo: ReaderInfo,
    val readConfig: ReadConfig,
)
