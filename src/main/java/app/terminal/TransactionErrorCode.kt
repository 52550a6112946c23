/*
 * Converts a payment TransactionResult into a map whose "error" key holds a string equal to one of
 * this enum's names. Some results also carry "message", "code" or "processorCode". The constants
 * themselves are never referenced, so the strings and names must be kept in step by hand.
 */
package app.terminal

import sdk.payment.TransactionResult
import sdk.payment.TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason

/**
 * TransactionDeclined is the fallback for DeclinedBase results that match no more specific branch.
 */
enum class TransactionErrorCode {
    Aborted,
    CardMustBeInserted,
    CardMustBeRemoved,
    ConfigurationError,
    ConnectionFailed,
    CurrencyExponentNotSupported,
    InternalError,
    InvalidDevice,
    InvalidParameter,
    ReadError,
    ReadModesNotSupported,
    TransactionRejected,
    TransactionTimeout,
    TransactionTerminated,
    TransactionDeclined,
    TransactionOnlineDeclined,
    TransactionOfflineDeclined,
    TransactionInvalidData,
    TransactionServerError,
    TransactionUnauthorized,
    TransactionDoFallback,
    TransactionNfcTryAgain,
    TransactionUnableToGoOnline,
    ManualPairingRequired,
    EmvCardBlocked,
    HardwareCancelled;

    companion object {
        /**
         * The when is an expression with no else branch, so every TransactionResult subtype must
         * be matched here. DeclinedOnline and DeclinedOther must come before the general
         * DeclinedBase branch, or their detailed codes would never be produced.
         */
        fun toMap(sdkTransactionError: TransactionResult) =
            when (sdkTransactionError) {
                is TransactionResult.Aborted -> mapOf("error" to "Aborted")
                is TransactionResult.CardIssue.CardMustBeInserted -> mapOf("error" to "CardMustBeInserted")
                is TransactionResult.CardIssue.MustRemoveCard -> mapOf("error" to "CardMustBeRemoved")
                is TransactionResult.ConfigurationError -> mapOf("error" to "ConfigurationError")
                is TransactionResult.ConnectionFailed -> mapOf(
                    "error" to "ConnectionFailed",
                    "message" to sdkTransactionError.message
                )

                is TransactionResult.CurrencyExponentNotSupported -> mapOf("error" to "CurrencyExponentNotSupported")
                is TransactionResult.InternalError -> mapOf("error" to "InternalError")
                is TransactionResult.InvalidDevice -> mapOf("error" to "InvalidDevice")
                is TransactionResult.InvalidParameter -> mapOf(
                    "error" to "InvalidParameter",
                    "message" to sdkTransactionError.message
                )

                is TransactionResult.ReadError -> mapOf("error" to "ReadError")
                is TransactionResult.ReadModesNotSupported -> mapOf("error" to "ReadModesNotSupported")
                is TransactionResult.TransactionRejected -> mapOf("error" to "TransactionRejected")
                is TransactionResult.TransactionTimeout -> mapOf("error" to "TransactionTimeout")
                is TransactionResult.Declined.Terminated -> mapOf("error" to "TransactionTerminated")
                is TransactionResult.Declined.DeclinedBase.DeclinedOnline -> mapOf(
                    "error" to "TransactionOnlineDeclined",
                    "code" to sdkTransactionError.code,
                    "processorCode" to sdkTransactionError.processorCode,
                    "message" to sdkTransactionError.message
                )

                is TransactionResult.Declined.DeclinedBase.DeclinedOther -> {
                    // Each DeclinedReason is mapped to a specific error string, and any reason not
                    // listed throws IllegalArgumentException instead of falling back to
                    // TransactionDeclined.
                    val reason = when (sdkTransactionError.reason) {
                        DeclinedReason.OfflineDeclined -> "TransactionOfflineDeclined"
                        DeclinedReason.InvalidData -> "TransactionInvalidData"
                        DeclinedReason.ServerError -> "TransactionServerError"
                        DeclinedReason.Unauthorized -> "TransactionUnauthorized"
                        DeclinedReason.DoFallback -> "TransactionDoFallback"
                        // Two different reasons give the same string, so callers cannot tell
                        // SeePhone apart from NfcTryAgain.
                        DeclinedReason.NfcTryAgain, DeclinedReason.SeePhone -> "TransactionNfcTryAgain"
                        DeclinedReason.UnableToGoOnline -> "TransactionUnableToGoOnline"
                        DeclinedReason.EmvCardBlocked -> "EmvCardBlocked"
                        // These last two strings have no "Transaction" prefix, matching the
                        // constant names EmvCardBlocked and HardwareCancelled.
                        DeclinedReason.HardwareCancelled -> "HardwareCancelled"
                        else -> throw IllegalArgumentException("Unknown transaction reason")
                    }
                    // For example, a DeclinedOther result with reason ServerError gives {"error":
                    // "TransactionServerError", "message": its message}.
                    mapOf("error" to reason, "message" to sdkTransactionError.message)
                }

                is TransactionResult.Declined.DeclinedBase -> mapOf(
                    "error" to "TransactionDeclined",
                    "message" to sdkTransactionError.message
                )

                is TransactionResult.ManualPairingRequired -> mapOf("error" to "ManualPairingRequired")
            }
    }
}
