/*
 * Models a reader's states as a closed set: ready, error, cancelled, or showing a message. Only
 * ready and message states carry a reader; the others leave it null.
 */
package app.payment

import app.state3.CloneState
import reader.ConfigurableReader

public sealed class ReaderState(val configurableReader: ConfigurableReader? = null) {
    public class ReadyState(configurableReader: ConfigurableReader) : ReaderState(configurableReader)
    public class ErrorState protected constructor() : ReaderState() {
        /**
         * Must be assigned before it is read, or Kotlin throws
         * UninitializedPropertyAccessException.
         */
        lateinit var message : String
    }

    public class CancelledState protected constructor() : ReaderState() {
        lateinit var message : String
    }

    /**
     * The cloneConfirmationStep callback turns a CloneState into a ReaderViewModel.
     */
    public class MessageState(
        configurableReader: ConfigurableReader,
        public val message: String,
        public val cloneConfirmationStep: (cloneState: CloneState) -> ReaderViewModel
    ) : ReaderState(configurableReader)
}
