/*
 * Enumerates the outcomes a transaction can end with as a sealed hierarchy, so a when over
 * TransactionResult can be exhaustive. Outcomes without detail are singleton objects, while those
 * with detail are classes holding a message, code or reason. Nested sealed groups for timeouts,
 * declines, read errors and card issues let callers match a whole group or one case. Each case
 * overrides toString with a readable label.
 */
package sdk.payment

sealed class TransactionResult {
    /**
     * message may be null, in which case toString prints "ConnectionFailed: null".
     */
    class ConnectionFailed(val message: String?) : TransactionResult() {
        override fun toString(): String {
            return "ConnectionFailed: $message"
        }
    }

    object InvalidDevice : TransactionResult() {
        override fun toString(): String {
            return "InvalidDevice"
        }
    }

    object ManualPairingRequired : TransactionResult() {
        override fun toString(): String {
            return "ManualPairingRequired"
        }
    }

    object CurrencyExponentNotSupported : TransactionResult() {
        override fun toString(): String {
            return "CurrencyExponentNotSupported"
        }
    }

    /**
     * toString leaves a trailing space after the message.
     */
    class InvalidParameter(val message: String) : TransactionResult() {
        override fun toString(): String {
            return "InvalidParameter: $message "
        }
    }

    object ConfigurationError : TransactionResult() {
        override fun toString(): String {
            return "ConfigurationError"
        }
    }

    object TransactionRejected : TransactionResult() {
        override fun toString(): String {
            return "TransactionRejected"
        }
    }

    /**
     * Matching TransactionTimeout covers both the PIN and card timeouts.
     */
    sealed class TransactionTimeout : TransactionResult() {
        object PinTimeout : TransactionTimeout() {
            override fun toString(): String {
                return "TransactionTimeout - PIN"
            }
        }

        object CardTimeout : TransactionTimeout() {
            override fun toString(): String {
                return "TransactionTimeout - Card"
            }
        }
    }

    object Aborted : TransactionResult() {
        override fun toString(): String {
            return "Aborted"
        }
    }

    /**
     * Declined groups the DeclinedBase cases, which carry a message, with Terminated, which
     * carries none.
     */
    sealed class Declined : TransactionResult() {

        /**
         * DeclinedBase holds the optional message shared by both decline kinds; each subclass
         * passes it up through its constructor.
         */
        sealed class DeclinedBase(val message: String?) : Declined() {
            /**
             * DeclinedOnline keeps reference equality, unlike DeclinedOther, so two instances with
             * the same fields are not equal.
             */
            class DeclinedOnline(
                    val code: String?,
                    val processorCode: String?,
                    message: String?) : DeclinedBase(message) {
                override fun toString(): String {
                    return "Declined.Online -> " +
                            "code: $code, " +
                            "processorCode: $processorCode - $message"
                }
            }

            class DeclinedOther(val reason: DeclinedReason, message: String?) : DeclinedBase(message) {

                enum class DeclinedReason {
                    HardwareCancelled,
                    OfflineDeclined,
                    InvalidData,
                    ServerError,
                    Unauthorized,
                    DoFallback,
                    NfcTryAgain,
                    SeePhone,
                    UnableToGoOnline,
                    EmvCardBlocked;
                }

                /**
                 * Two DeclinedOther values are equal when reason and message both match; any other
                 * type, including null, gives false.
                 */
                override fun equals(other: Any?): Boolean {
                    other as? DeclinedOther ?: return false

                    if (reason == other.reason && message == other.message) return true

                    return false
                }

                override fun toString(): String {
                    return "Declined.Other -> $reason - $message"
                }

                companion object DeclinedOtherCompanion
            }
        }

        /**
         * Terminated is a Declined but not a DeclinedBase, so it has no message.
         */
        object Terminated : Declined() {
            override fun toString(): String {
                return "Terminated"
            }
        }
    }

    object InternalError : TransactionResult() {
        override fun toString(): String {
            return "InternalError"
        }
    }

    object ReadModesNotSupported : TransactionResult() {
        override fun toString(): String {
            return "ReadModesNotSupported"
        }
    }

    sealed class ReadError : TransactionResult() {
        object AidNotSupported: ReadError() {
            override fun toString(): String {
                return "ReadError.AidNotSupported"
            }
        }

        /**
         * Any other read failure, with the reader's message.
         */
        class ReadErrorOther(private val message: String?) : ReadError() {
            /**
             * message is private, so toString is the only way it leaves this class; a null message
             * prints as "null".
             */
            override fun toString(): String {
                return "ReadError.Other $message"
            }
        }
    }

    /**
     * Groups the two card-handling outcomes so callers can match them together.
     */
    sealed class CardIssue : TransactionResult() {
        object CardMustBeInserted : CardIssue() {
            override fun toString(): String {
                return "CardMustBeInserted"
            }
        }

        object MustRemoveCard : CardIssue() {
            override fun toString(): String {
                return "MustRemoveCard"
            }
        }
    }
}
