/*
 * Immutable value bundling a ConfigurableReader with a ReaderInfo and a ReadConfig.
 */
package app.readmode

import reader.config.ConfigurableReader
import app.reader.info.ReaderInfo
import app.transaction2.ReadConfig

data class RequireReadModeStepResult(
    val configurableReader: ConfigurableReader,
    val readerInfo: ReaderInfo,
    val readConfig: ReadConfig,
)
