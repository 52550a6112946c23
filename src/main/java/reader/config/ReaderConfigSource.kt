/*
 * Wraps a configurable reader as a ReaderProcessor whose results prepare that reader with its own
 * terminal configuration. The results report either the reader itself or a
 * PrepareForProcessingError that carries the cause and the reader. On a ConfigurationInvalid
 * failure the reader is disconnected before the error is emitted, and any other failure is emitted
 * straight away.
 */
package reader.config

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import app.emv.config.TerminalConfig
import app.emv.reader.PrepareForProcessingError
import app.emv.reader.ReaderProcessor
import operation.Operation
import operation.flatMapError
import operation.mapSuccess
import operation.recoverErrorWith
import operation.transformSuccess
import reader.error.ReaderErrorType

class ReaderConfigSource(
    private val configurableReader: ConfigurableReader
) : ReaderProcessor {
    /**
     * Reports ready unconditionally, without checking the reader's state.
     */
    override fun isReady(): Boolean = true

    /**
     * Being a getter, each read calls prepareForProcessing again and builds a new LiveData chain
     * rather than returning a shared one.
     */
    override val results: LiveData<Operation<PrepareForProcessingError, ConfigurableReader>>
        get() = configurableReader.reader.prepareForProcessing(readerSource).flatMapError { error ->
            when (error.type) {
                // An invalid configuration first waits for the reader to disconnect, and both its
                // error and its success end as the same configuration error.
                ReaderErrorType.ConfigurationInvalid -> {
                    // Whatever the reader answers, the configuration error is reported
                    configurableReader.reader.disconnect()
                        .recoverErrorWith {
                            Operation.Error(PrepareForProcessingError(error, configurableReader))
                        }.transformSuccess {
                            Operation.Error(PrepareForProcessingError(error, configurableReader))
                        }
                }
                else -> {
                    // The error is placed in an already-valued MutableLiveData so observers
                    // receive it without waiting. The Unit success type is never produced on this
                    // branch.
                    Operation.Error<PrepareForProcessingError, Unit>(
                        PrepareForProcessingError(error, configurableReader)
                    ).let { MutableLiveData(it) }
                }
            }
        }.mapSuccess {
            // Any success value from preparation is dropped and replaced by the wrapped reader.
            configurableReader
        }

    val readerSource: TerminalConfig
        get() = configurableReader.config

    /**
     * Equality and hash depend only on configurableReader, so two sources over equal readers
     * match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReaderConfigSource) return false

        if (configurableReader != other.configurableReader) return false

        return true
    }

    override fun hashCode(): Int {
        return configurableReader.hashCode()
    }

    override fun toString(): String {
        return "${ReaderConfigSource::class.simpleName}(configurableReader=$configurableReader)"
    }
}
