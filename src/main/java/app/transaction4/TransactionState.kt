/*
 * Models each step of a card transaction as a state object that the caller inspects and, where
 * input is needed, answers by calling the state's method. Action states wrap a OnceFunction or
 * OnceValue handed in by whoever built them, so a call here forwards the input back to that owner.
 * Most actions first write to a BufferedLogContext made by the given LogContextFactory, then go
 * through runIfNotAborted, which consults the transaction's abort check. ErrorState and the
 * CardBoundState results carry data only and keep the default check.
 */
package app.transaction4

import app.enablement.EnablementTokenResult
import app.device2.Device
import app.emv.config.TerminalConfig
import app.emv2.EmvApplication
import app.logging.BufferedLogContext
import app.logging.LogContextFactory
import app.logging.LogLevel
import app.once.OnceFunction
import app.once.OnceValue
import app.payment.model.CancelResponseData
import app.payment.model.PaymentResponseData
import app.payment.model.RefundResponseData
import app.payments.errors.PaymentStateException
import app.transaction2.CardTransactionConfirmation
import app.transaction2.ReadConfig
import app.transaction2.TransactionResult
import com.ixvaza.reader.model.card.CardData
import payment.transaction.ConfigurableDevice
import payment.transaction.TransactionData

/**
 * abortCheck defaults to a function that returns false, so states built without one never refuse
 * an action.
 */
abstract class TransactionState(
    val abortCheck: Function0<Boolean> = { false }
) {

    // Calls abortCheck before running fnToInvoke; if it returns true, PaymentStateException is
    // thrown and fnToInvoke never runs. For example, providing a device after an abort throws
    // without reaching provideDeviceFn.
    fun runIfNotAborted(fnToInvoke: Function0<Unit>) {
        if (this.abortCheck.invoke()) {
            throw PaymentStateException()
        }
        fnToInvoke.invoke()
    }

    // Terminal failure holding the result and an optional exception; it offers no action and uses
    // the default abort check.
    class ErrorState(
        val error: TransactionResult,
        val cause: Exception?,
    ): TransactionState()

    // Result states bound to a read card, each adding the response data and TransactionData of its
    // operation; they expose no actions.
    abstract class CardBoundState(
        val cardData: CardData,
    ): TransactionState() {

        class PaymentCardState
            (
                cardData: CardData,

                val paymentData: PaymentResponseData,
                val transactionData: TransactionData
            )
            : CardBoundState(cardData) {
        }

        class RefundCardState
            (
                cardData: CardData,

                val refundData: RefundResponseData,
                val transactionData: TransactionData
            ) : CardBoundState(cardData) {
        }

        class CancelCardState
            (
                cardData: CardData,

                val cancelData: CancelResponseData,
                val transactionData: TransactionData
            ) : CardBoundState(cardData) {
        }

    }

    // Waits for the caller to supply a device, which is handed to provideDeviceFn together with a
    // terminal configuration.
    class DeviceRequiredState(
        isTxAborted: Function0<Boolean>,

        private val provideDeviceFn: OnceFunction<ConfigurableDevice, Unit>,
        logContextFactory: LogContextFactory

    ) : TransactionState(isTxAborted) {
        /**
         * Each state builds its own log context at Info level, titled with the state name and a
         * dashed separator.
         */
        val logContext: BufferedLogContext =  logContextFactory.createForLevel(
            "CardTransactionState: DeviceRequired",
            LogLevel.Info,
            "--------------------------------------------------"
        )

        fun provideDevice(
            device: Device,
            configuration: TerminalConfig? = null
        ) {
            // Logging happens before the abort check, so even a refused call leaves a record.
            logContext.logMessage("ProvideDevice")
                .withChild {
                    logPrefixed("Device", device)
                    logPrefixed("Configuration", configuration)
                }

            // A null configuration is replaced by a freshly built default TerminalConfig, while
            // the log above records the null as it was passed.
            return runIfNotAborted(
                fnToInvoke = {
                    provideDeviceFn.applyInput(
                        input = ConfigurableDevice(
                            device,
                            configuration ?: TerminalConfig.Builder().build()
                        )
                    )
                }
            )
        }
    }

    // Offers the EMV applications to choose from; selectEmvApp forwards the choice to
    // selectEmvAppFn without checking that it is among availableEmvApps.
    class SelectEmvAppState(
        isTxAborted: Function0<Boolean>,
        val availableEmvApps: List<EmvApplication>,

        private val selectEmvAppFn: OnceFunction<EmvApplication, Unit>,
        logContextFactory: LogContextFactory
    ) : TransactionState(isTxAborted) {
        private val logContext: BufferedLogContext = logContextFactory.createForLevel(
            "CardTransactionState: SelectEmvApp",
            LogLevel.Info,
            "--------------------------------------------------"
        )

        fun selectEmvApp(
            emvApp: EmvApplication,
        ) {
            logContext.logMessage("SelectEmvApp")
                .withChild {
                    logPrefixed("EmvApp", emvApp)
                }
            return runIfNotAborted(fnToInvoke = { selectEmvAppFn.applyInput(input = emvApp) })
        }
    }

    // Waits for a ReadConfig, which is passed unchanged to provideReadConfigFn once the abort
    // check passes.
    class ReadConfigRequiredState(
        isTxAborted: Function0<Boolean>,

        private val provideReadConfigFn: OnceFunction<ReadConfig, Unit>,
        logContextFactory: LogContextFactory
    ) : TransactionState(isTxAborted) {
        private val logContext: BufferedLogContext = logContextFactory.createForLevel(
            "CardTransactionState: ReadConfigRequired",
            LogLevel.Info,
            "--------------------------------------------------"
        )

        fun provideReadConfig(config: ReadConfig) {
            logContext.logMessage("ProvideReadConfig")
                .withChild {
                    logPrefixed("Config", config)
                }
            return runIfNotAborted(fnToInvoke = { provideReadConfigFn.applyInput(input = config) })
        }
    }

    // Waits for an enablement token result, which is forwarded to provideDeviceFn; here that
    // function takes an EnablementTokenResult.
    class EnablementTokenRequiredState(
        isTxAborted: Function0<Boolean>,

        private val provideDeviceFn: OnceFunction<EnablementTokenResult, Unit>,
        logContextFactory: LogContextFactory
    ) : TransactionState(isTxAborted) {
        private val logContext: BufferedLogContext = logContextFactory.createForLevel(
            "CardTransactionState: EnablementTokenRequired",
            LogLevel.Info,
            "--------------------------------------------------"
        )

        fun provideEnablementToken(enablementTokenResult: EnablementTokenResult) {
            logContext.logMessage("ProvideEnablementToken")
                .withChild {
                    logValue("EnablementTokenResult", enablementTokenResult)
                }
            return runIfNotAborted(fnToInvoke = {
                provideDeviceFn.applyInput(
                    input = enablementTokenResult
                )
            })
        }
    }

    // Base for states that hold read card data and wait for a confirm or reject; subclasses pass
    // their abort check through.
    abstract class CardDataTransactionState(
        abortCheck: Function0<Boolean>,
        val cardData: CardData

    ) : TransactionState(abortCheck) {

        /**
         * Asks the caller to confirm or reject the sale for the read card; confirmFn and rejectFn
         * are the two outcomes.
         */
        class SaleState(
            isTxAborted: Function0<Boolean>,
            cardData: CardData,

            private val confirmFn: OnceFunction<CardTransactionConfirmation, Unit>,
            private val rejectFn: OnceValue<Unit>,
            logContextFactory: LogContextFactory
        ) :
            CardDataTransactionState(
                isTxAborted,
                cardData
            ) {
            private val logContext: BufferedLogContext = logContextFactory.createForLevel(
                "CardTransactionState: Sale",
                LogLevel.Info,
                "--------------------------------------------------"
            )

            fun confirm(confirmation: CardTransactionConfirmation) {
                logContext.logMessage("Confirm")
                    .withChild {
                        logPrefixed(
                            "Confirmation",
                            confirmation
                        )
                    }
                // The opposite path is marked consumed before the confirmation is applied, so
                // rejectFn is closed off first; both steps run only when the abort check passes.
                return runIfNotAborted(fnToInvoke = {
                    rejectFn.markConsumed()
                    confirmFn.applyInput(input = confirmation)
                })
            }

            fun reject() {
                logContext.logMessage("Reject")
                // Mirrors confirm: confirmFn is marked consumed, then rejectFn.value is read for
                // its effect and the Unit result is discarded.
                return runIfNotAborted(fnToInvoke = {
                    confirmFn.markConsumed()
                    rejectFn.value
                })
            }

        }

        /**
         * Same confirm and reject flow as SaleState, applied to a refund, with its own log title.
         */
        class RefundState(
            isTxAborted: Function0<Boolean>,
            cardData: CardData,

            private val confirmFn: OnceFunction<CardTransactionConfirmation, Unit>,
            private val rejectFn: OnceValue<Unit>,
            logContextFactory: LogContextFactory

        ) : CardDataTransactionState(
            isTxAborted,
            cardData
        ) {

            private val logContext: BufferedLogContext = logContextFactory.createForLevel(
                "CardTransactionState: Refund",
                LogLevel.Info,
                "--------------------------------------------------"
            )

            fun confirm(confirmation: CardTransactionConfirmation) {
                logContext.logMessage("Confirm")
                    .withChild {
                        logPrefixed("Confirmation", confirmation)
                    }
                return runIfNotAborted(fnToInvoke = {
                    rejectFn.markConsumed()
                    confirmFn.applyInput(input = confirmation)
                })
            }

            fun reject() {
                logContext.logMessage("Reject")
                return runIfNotAborted(fnToInvoke = {
                    confirmFn.markConsumed()
                    rejectFn.value
                })
            }

        }

        /**
         * Same flow applied to a cancellation, except that reject logs only after the abort check
         * passes.
         */
        class CancelState(
            isTxAborted: Function0<Boolean>,
            cardData: CardData,

            private val confirmFn: OnceFunction<CardTransactionConfirmation, Unit>,
            private val rejectFn: OnceValue<Unit>,
            logContextFactory: LogContextFactory

        ) : CardDataTransactionState(
            isTxAborted,
            cardData
        ) {

            private val logContext: BufferedLogContext = logContextFactory.createForLevel(
                "CardTransactionState: Cancel",
                LogLevel.Info,
                "--------------------------------------------------"
            )
            fun confirm(confirmation: CardTransactionConfirmation) {

                logContext.logMessage("Confirm")
                    .withChild {
                        logPrefixed("Confirmation", confirmation)
                    }

                return runIfNotAborted(fnToInvoke = {
                    rejectFn.markConsumed()
                    confirmFn.applyInput(input = confirmation)
                })
            }

            fun reject() {
                // Here the Reject message is written inside the lambda, so an aborted reject
                // throws without logging anything.
                return runIfNotAborted(fnToInvoke = {
                    logContext.logMessage("Reject")
                    confirmFn.markConsumed()
                    rejectFn.value
                })
            }

        }

    }

    // An error the caller may recover from; recover reads recoverFn.value once the abort check
    // passes.
    class RecoverableErrorState(
        isTxAborted: Function0<Boolean>,
        val error: TransactionResult,

        private val recoverFn: OnceValue<Unit>,
        logContextFactory: LogContextFactory
    ) : TransactionState(isTxAborted) {
        private val logContext: BufferedLogContext = logContextFactory.createForLevel(
            "CardTransactionState: RecoverableError",
            LogLevel.Info,
            "--------------------------------------------------"
        )

        /**
         * Unlike ErrorState, this state keeps the transaction's abort check, so recovering after
         * an abort throws PaymentStateException.
         */
        fun recover() {
            logContext.logMessage("Recover")
            return runIfNotAborted(fnToInvoke = { recoverFn.value })
        }
    }
}
