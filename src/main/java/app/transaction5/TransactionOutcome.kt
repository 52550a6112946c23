/*
 * Models transaction outcomes as a sealed hierarchy: each carries the configurable reader and an
 * optional detail string, and is either a titled message or a decline with one reason. Declines
 * are built through the companion factory, which defaults detail to null.
 */
package app.transaction5

import reader.config.ConfigurableReader

sealed class TransactionOutcome(
        val configurableReader: ConfigurableReader,
        val detail: String?) {

    /**
     * Title and description are both nullable, so display code must handle either being absent.
     */
    class MessageOutcome(
            val title: String?,
            val description: String?,
            configurableReader: ConfigurableReader,
            detail: String?
    ) : TransactionOutcome(configurableReader, detail)

    class DeclinedOutcome(
            val reason: DeclineReason,
            configurableReader: ConfigurableReader,
            detail: String?) : TransactionOutcome(configurableReader, detail) {

        /**
         * Prints only the class name and reason, so detail and reader never appear in the printed
         * form.
         */
        override fun toString(): String = "${this::class.simpleName}(reason=$reason)"

        /**
         * Fixed set of seven decline reasons; each factory below maps to exactly one.
         */
        enum class DeclineReason {
            InvalidData,
            ServerError,
            Unauthorized,
            OfflineDeclined,
            HardwareDeclined,
            UnableToGoOnline,
            Cancelled
        }

        /**
         * Each factory fixes the reason and passes reader and detail through; for example
         * declineCancelled(reader) yields DeclinedOutcome(Cancelled, reader, null).
         */
        companion object DeclinedOutcomeFactory {

            fun declineInvalidData(configurableReader: ConfigurableReader, detail: String? = null) =
                    DeclinedOutcome(DeclineReason.InvalidData, configurableReader, detail)

            fun declineServerError(configurableReader: ConfigurableReader, detail: String? = null) =
                    DeclinedOutcome(DeclineReason.ServerError, configurableReader, detail)

            fun declineUnableToGoOnline(configurableReader: ConfigurableReader, detail: String? = null) =
                    DeclinedOutcome(DeclineReason.UnableToGoOnline, configurableReader, detail)

            fun declineUnauthorized(configurableReader: ConfigurableReader, detail: String? = null) =
                    DeclinedOutcome(DeclineReason.Unauthorized, configurableReader, detail)

            fun declineOffline(configurableReader: ConfigurableReader, detail: String? = null) =
                    DeclinedOutcome(DeclineReason.OfflineDeclined, configurableReader, detail)

            fun declineHardware(configurableReader: ConfigurableReader, detail: String? = null) =
                    DeclinedOutcome(DeclineReason.HardwareDeclined, configurableReader, detail)

            fun declineCancelled(configurableReader: ConfigurableReader, detail: String? = null) =
                    DeclinedOutcome(DeclineReason.Cancelled, configurableReader, detail)
        }
    }
}
