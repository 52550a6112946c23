/*
 * Defines a closed set of transaction outcomes, so a when over TransactionResult can be exhaustive
 * without an else branch. Most outcomes are singleton objects, and those carrying detail are
 * classes holding a message, codes or a decline reason. Nested sealed groups let callers match a
 * whole category, such as any ReadError, or one case. Each case overrides toString to give
 * readable text.
 */
package app.transaction2

sealed class TransactionResult {

    object InvalidDevice : TransactionResult() {

        override fun toString() = "InvalidDevice"
    }

    object InternalError : TransactionResult() {

        override fun toString() = "InternalError"
    }

    object Aborted : TransactionResult() {

        override fun toString() = "Aborted"
    }

    object ConfigurationError : TransactionResult() {

        override fun toString() = "ConfigurationError"
    }

    object CurrencyExponentNotSupported : TransactionResult() {

        override fun toString() = "CurrencyExponentNotSupported"
    }

    /**
     * A plain class, so two instances with equal messages are equal only if they are the same
     * object.
     */
    class InvalidParameter(val message: String) : TransactionResult() {

        override fun toString() = "InvalidParameter: $message "
    }

    object TransactionRejected : TransactionResult() {

        override fun toString() = "TransactionRejected"
    }

    object ReadModesNotSupported : TransactionResult() {

        override fun toString() = "ReadModesNotSupported"
    }

    sealed class ReadError : TransactionResult() {

        object AidNotSupported : ReadError() {

            override fun toString() = "ReadError.AidNotSupported"
        }

        /**
         * Message defaults to null, in which case toString yields "ReadError.Other null".
         */
        class OtherReadError(val message: String? = null) : ReadError() {

            override fun toString() = "ReadError.Other $message"
        }
    }

    sealed class ActionRequired : TransactionResult() {

        object CardMustBeInserted : ActionRequired() {

            override fun toString() = "CardMustBeInserted"
        }

        object MustRemoveCard : ActionRequired() {

            override fun toString() = "MustRemoveCard"
        }
    }

    sealed class PairingResult : TransactionResult() {

        object ManualPairingRequired : PairingResult() {

            override fun toString() = "ManualPairingRequired"
        }

        /**
         * Being a data class, two ConnectionFailed values with the same message compare equal; the
         * overridden toString replaces the generated one.
         */
        data class ConnectionFailed(val message: String? = null) : PairingResult() {

            override fun toString() = "ConnectionFailed: $message"
        }
    }

    /**
     * Separates a timeout while waiting for the PIN from one while waiting for the card; both
     * toString texts start with "TransactionTimeout".
     */
    sealed class TransactionTimeoutResult : TransactionResult() {

        object TimeoutPin : TransactionTimeoutResult() {

            override fun toString() = "TransactionTimeout - PIN"
        }

        object TimeoutCard : TransactionTimeoutResult() {

            override fun toString() = "TransactionTimeout - Card"
        }
    }

    sealed class DeclineResult : TransactionResult() {

        object Terminated : DeclineResult() {

            override fun toString() = "Terminated"
        }

        /**
         * Sealed, and holds the message shared by both subclasses, which pass it up through their
         * constructors.
         */
        sealed class Declined(val message: String?) : DeclineResult() {

            /**
             * Code and processorCode may each be null; with code "A1", processorCode null and
             * message "m", toString gives "Declined.Online -> code: A1, processorCode: null - m".
             */
            class DeclinedOnline(
                val code: String?,
                val processorCode: String?,
                message: String?,
            ) : Declined(message) {

                override fun toString() = "Declined.Online -> code: $code, processorCode: $processorCode - $message"
            }

            class DeclinedOther(
                val reason: DeclineReason,
                message: String?,
            ) : Declined(message) {

                override fun toString() = "Declined.Other -> $reason - $message"

                /**
                 * Value equality over reason and message, e.g. serverError("x") equals another
                 * serverError("x") but not unauthorized("x").
                 */
                override fun equals(other: Any?) = (other is DeclinedOther)
                        && (reason == other.reason)
                        && (message == other.message)

                /**
                 * Cause carried by DeclinedOther; its name appears in toString, e.g.
                 * "Declined.Other -> ServerError - m".
                 */
                enum class DeclineReason {
                    HardwareCancelled,
                    OfflineDeclined,
                    InvalidData,
                    ServerError,
                    Unauthorized,
                    DoFallback,
                    NfcTryAgain,
                    SeePhone,
                    UnableToGoOnline,
                    EmvCardBlocked,
                }

                /**
                 * Named companion, so these builders are callable as
                 * DeclinedOther.serverError(...) or through DeclinedOtherFactory.
                 */
                companion object DeclinedOtherFactory {

                    fun serverError(message: String?) =
                        DeclinedOther(DeclineReason.ServerError, message)

                    fun unauthorized(message: String?) =
                        DeclinedOther(DeclineReason.Unauthorized, message)
                }
            }
        }
    }
}
