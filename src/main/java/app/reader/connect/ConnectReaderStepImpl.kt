/*
 * Supplies a reader-connection step that can never be skipped and connects the reader held inside
 * a configurable reader.
 */
package app.reader.connect

import androidx.lifecycle.LiveData
import reader.config.ConfigurableReader
import operation.Operation
import operation.mapSuccess
import reader.error.ReaderError
import connectreader.ConnectConfigurableReader as ConnectedReader
import connectreader.ConnectReaderStep

data class ConnectReaderStepImpl(
    private val configurableReader: ConfigurableReader,
) : ConnectReaderStep {
    override fun isSkippable(): Boolean = false

    /**
     * The value produced on success is paired with the same configurable reader this step was
     * built with.
     */
    override fun connect(): LiveData<Operation<ReaderError, ConnectedReader>> =
        configurableReader
            .reader
            .connect()
            .mapSuccess { ConnectedReader(configurableReader, it) }
}
