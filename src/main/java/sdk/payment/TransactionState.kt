/*
 * Models each step of a card transaction as one closed set of state objects. States that wait for
 * input hold a callback given by whoever builds them. Their public method writes an Info entry
 * naming the action, with the argument as a child entry where there is one, and only then passes
 * the argument to that callback. The error and request states only carry data and have no action.
 * Since the hierarchy is sealed, a Kotlin `when` over TransactionState can cover every subtype
 * without an else branch.
 */
package sdk.payment

import pos.reader.Device
import pos.reader.SDKReadConfig as DeviceConfig
import card.CardData
import card.EmvApp
import sdk.payment.Transaction.InstallmentTransaction
import sdk.payment.Transaction.ReversalTransaction
import sdk.payment.Transaction.VoidTransaction
import app.logging.LogContextFactory
import app.logging.LogLevel

sealed class TransactionState {

    class DeviceRequiredState(
        private val provideDeviceFn: (Device) -> Unit,
        logContextFactory: LogContextFactory
    ) : TransactionState() {

        /**
         * Each instance builds its own logger, labelled with this state's name, so entries show
         * which state the call came through.
         */
        private val log = logContextFactory
            .createForLevel("SDKTransactionState: DeviceRequired", LogLevel.Info,
                "--------------------------------------------------")

        /**
         * The device is logged before provideDeviceFn runs, so the entry exists even if the
         * callback throws. Nothing guards against repeat calls, and each call forwards again.
         */
        fun provideDevice(device: Device) {
            log.logMessage("ProvideDevice").withChild {
                logPrefixed("Device", device)
            }
            provideDeviceFn(device)
        }
    }

    class ProvideConfigState(
        private val provideReadConfigFn: (DeviceConfig) -> Unit,
        logContextFactory: LogContextFactory
    ) : TransactionState() {

        private val log = logContextFactory
            .createForLevel("SDKTransactionState: ProvideConfig", LogLevel.Info,
                "--------------------------------------------------")

        /**
         * Same order as provideDevice: the config is logged as a child entry, then given to
         * provideReadConfigFn unchanged.
         */
        fun provideConfig(config: DeviceConfig) {
            log.logMessage("ProvideConfig").withChild {
                logPrefixed("Config", config)
            }
            provideReadConfigFn(config)
        }
    }

    /**
     * availableEmvApps is public so the caller can pick one and pass it to selectEmvApp.
     */
    class SelectEmvAppState(
        val availableEmvApps: List<EmvApp>,
        logContextFactory: LogContextFactory,
        private val selectEmvAppFn: (EmvApp) -> Unit,
    ): TransactionState() {

        private val log = logContextFactory
            .createForLevel("SDKTransactionState: SelectEmvApp", LogLevel.Info,
                "--------------------------------------------------")

        /**
         * The chosen app goes to selectEmvAppFn as given. This method does not check it against
         * availableEmvApps.
         */
        fun selectEmvApp(emvApp: EmvApp) {
            log.logMessage("SelectEmvApp").withChild {
                logPrefixed("EmvApp", emvApp)
            }
            selectEmvAppFn(emvApp)
        }
    }

    /**
     * A terminal state with no logger or callback: it only reports the TransactionResult and an
     * exception, which may be null.
     */
    class ErrorState(
        val error: TransactionResult,
        val exception: Exception?
    ) : TransactionState()

    class RecoverableErrorState(
        val error: TransactionResult,
        logContextFactory: LogContextFactory,
        private val recoverFn: () -> Unit
    ) : TransactionState() {

        private val log = logContextFactory
            .createForLevel("SDKTransactionState: RecoverableError", LogLevel.Info,
                "--------------------------------------------------")

        /**
         * Takes no argument, so the entry has no child. The recovery work is done by recoverFn.
         */
        fun recover() {
            log.logMessage("Recover")
            recoverFn()
        }
    }

    /**
     * cardData sits in the sealed parent, so code holding any request state can read it without
     * knowing the subtype. Each subtype adds its own kind of data plus transactionData.
     */
    sealed class TransactionRequestState(
        val cardData: CardData
    ) : TransactionState() {

        class PaymentRequestState(
            cardData: CardData,
            val paymentData: PaymentData,
            val transactionData: TransactionData
        ) : TransactionRequestState(cardData)

        class RefundRequestState(
            cardData: CardData,
            val refundData: RefundData,
            val transactionData: TransactionData
        ) : TransactionRequestState(cardData)

        class CancelRequestState(
            cardData: CardData,
            val cancelData: CancelData,
            val transactionData: TransactionData
        ) : TransactionRequestState(cardData)
    }

    /**
     * Each subtype pairs a confirm that accepts only its own Transaction kind with a reject that
     * takes no argument.
     */
    sealed class ConfirmationState(
        val cardData: CardData
    ) : TransactionState() {

        class SaleConfirmationState(
            cardData: CardData,
            private val confirmFn: (InstallmentTransaction) -> Unit,
            private val confirmJsonFn: (ConfirmationData) -> Unit,
            private val rejectFn: () -> Unit,
            logContextFactory: LogContextFactory
        ) : ConfirmationState(cardData) {

            private val log = logContextFactory.createForLevel(
                "SDKTransactionState: Sale", LogLevel.Info, "--------------------------------------------------")

            /**
             * The InstallmentTransaction is logged as a child of the Confirm entry, then forwarded
             * to confirmFn.
             */
            fun confirm(confirmation: InstallmentTransaction) {
                log.logMessage("Confirm").withChild {
                    logPrefixed("Confirmation", confirmation)
                }
                confirmFn(confirmation)
            }

            /**
             * Only the action name is logged before rejectFn runs.
             */
            fun reject() {
                log.logMessage("Reject")
                rejectFn()
            }
        }

        class RefundConfirmationState(
            cardData: CardData,
            private val confirmFn: (ReversalTransaction) -> Unit,
            private val confirmJsonFn: (ConfirmationData) -> Unit,
            private val rejectFn: () -> Unit,
            logContextFactory: LogContextFactory
        ) : ConfirmationState(cardData) {

            private val log = logContextFactory
                .createForLevel("SDKTransactionState: Refund", LogLevel.Info, "--------------------------------------------------")

            /**
             * Works like the sale confirm, but it accepts a ReversalTransaction.
             */
            fun confirm(confirmation: ReversalTransaction) {
                log.logMessage("Confirm").withChild {
                    logPrefixed("Confirmation", confirmation)
                }
                confirmFn(confirmation)
            }

            fun reject() {
                log.logMessage("Reject")
                rejectFn()
            }
        }

        class CancelConfirmationState(
            cardData: CardData,
            private val confirmFn: (VoidTransaction) -> Unit,
            private val confirmJsonFn: (ConfirmationData) -> Unit,
            private val rejectFn: () -> Unit,
            logContextFactory: LogContextFactory
        ) : ConfirmationState(cardData) {

            private val log = logContextFactory
                .createForLevel("SDKTransactionState: Cancel", LogLevel.Info, "--------------------------------------------------")

            /**
             * Works like the sale confirm, but it accepts a VoidTransaction.
             */
            fun confirm(confirmation: VoidTransaction) {
                log.logMessage("Confirm").withChild {
                    logPrefixed("Confirmation", confirmation)
                }
                confirmFn(confirmation)
            }

            fun reject() {
                log.logMessage("Reject")
                rejectFn()
            }
        }

    }
}
