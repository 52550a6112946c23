/*
 * Sorts card reader errors into five subclasses. Each keeps the ServerResponse it came from and an
 * optional message.
 */
package payment.transaction

import app.emv.response.ServerResponse

sealed class ReaderError(val readerResponse: ServerResponse, val message: String?) {
    class ResponseError(readerResponse: ServerResponse, message: String?): ReaderError(readerResponse, message)
    /**
     * Only this subtype adds a code and a detail, and both may be null.
     */
    class DetailedError(
        readerResponse: ServerResponse,
        message: String?,
        val code: String?,
        val detail: String?
    ): ReaderError(readerResponse, message)
    class ValidationError(readerResponse: ServerResponse, message: String?): ReaderError(readerResponse, message)
    class DeviceError(readerResponse: ServerResponse, message: String?): ReaderError(readerResponse, message)
    class ProtocolError(readerResponse: ServerResponse, message: String?): ReaderError(readerResponse, message)

    /**
     * Builds the text from the subclass's simple name and the message alone. The readerResponse,
     * code and detail never appear in it.
     */
    override fun toString(): String {
        return this::class.simpleName + " (" +
                "message=$message"
    }
}
