/*
 * Converts between the internal transaction, reader, card and amount models and the SDK-facing
 * models, in both directions. The central function, createDeviceSession, turns each internal
 * transaction state into an SDK TransactionState and wraps the internal state's continuation calls
 * (provideDevice, provideReadConfig, selectEmvApp, confirm, reject, recover) in callbacks run
 * through launchAsync. Input the SDK passes to those callbacks comes back through the reverse
 * mappers such as mapTerminalConfig, mapEmvApp and mapCardTransactionConfirmation. Results, card
 * data, reader status and exceptions go the other way, outward to the SDK. Variants with no
 * counterpart throw IllegalStateException or RuntimeException instead of falling back to a
 * default, except the device model mappers, which fall back to Unknown.
 */
@file:JvmName("TransactionMapper")

package app.mapping

import app.card.AppNameKey
import app.card.AppVersionKey
import app.card.Bin
import app.transaction.insertion.CardInsertionStatus
import pos.reader.CardInsertionStatus as CardInsertion
import pos.reader.CardReadMode
import pos.reader.Device
import pos.reader.SDKReadConfig as DeviceConfig
import pos.reader.ReaderRank as DeviceConnectionStrength
import pos.reader.DeviceId as DeviceIdentifier
import pos.reader.ReaderModel as DeviceModel
import pos.reader.ReaderState as ReaderEvent
import app.device.sdk.SdkDeviceId
import app.device.sdk.SDKNormalDevice as SdkNormalDevice
import app.device.sdk.SDKNormalDeviceConnectionStrength as SdkNormalDeviceConnectionStrength
import app.device2.Device as CardReader
import app.device2.ConnectionStrength
import app.device2.DeviceId
import app.device2.DeviceType
import card.CardData
import card.CvmMethod
import card.EmvApp
import card.EmvAppNameKey
import card.EmvAppVersionKey
import app.emv2.CvmResult
import app.emv2.EmvApplication
import app.enablement.EnablementTokenResult
import app.errors.PaymentStateError
import app.errors.StaleVersionError
import app.files.FileWrapper
import app.resource.ResourceFactory
import app.logging.LogContextFactory
import app.network.AuthToken
import app.once.StaleVersionException
import app.payment.model.CancelResponseData
import app.payment.model.PaymentResponseData
import app.payment.model.RefundResponseData
import app.payment.model.TransactionTotal
import app.payments.errors.PaymentStateException
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest as WrappedTransactionRequest
import app.reader.info.ReaderModel as ReaderType
import app.reader.info.ReaderInfo as WrappedReaderInfo
import readmode.ReadMode
import transactiontype.TransactionType as WrappedTransactionType
import app.resource.ResourceSource
import app.scan.ScanErrorInfo
import app.serialization.gson.AddressSerializer
import app.serialization.gson.LegalEntitySerializer
import app.serialization.gson.MerchantSerializer
import app.transaction4.TransactionState as WrappedTransactionState
import app.transaction4.TransactionState.CardBoundState
import app.transaction4.TransactionState.CardDataTransactionState
import app.transaction4.TransactionState.DeviceRequiredState
import app.transaction4.TransactionState.EnablementTokenRequiredState
import app.transaction4.TransactionState.ErrorState
import app.transaction4.TransactionState.ReadConfigRequiredState
import app.transaction4.TransactionState.RecoverableErrorState
import app.transaction4.TransactionState.SelectEmvAppState
import app.state2.ScanState
import app.time.TimeZoneFormatter
import app.transaction2.CardTransactionConfirmation
import app.transaction2.ReadConfig
import app.transaction2.TransactionResult as WrappedTransactionResult
import com.ixvaza.reader.model.card.CardData as ReaderCardData
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import telmetec.addNumber
import telmetec.addString
import payment.transaction.TransactionAmount
import payment.transaction.TransactionData as WrappedTransactionData
import sdk.payment.SDKAddress as Address
import sdk.payment.AmountBreakdown
import sdk.payment.Amounts
import sdk.payment.SDKCancelData as CancelData
import sdk.payment.SDKConfirmationJson as ConfirmationData
import sdk.payment.SDKCurrency as Currency
import sdk.payment.CvmKey as DataItem
import sdk.payment.Establishment
import sdk.payment.Merchant
import sdk.payment.Money
import sdk.payment.PaymentData
import sdk.payment.ReaderInfo
import sdk.payment.ReaderModel
import sdk.payment.RefundData
import sdk.payment.Tax
import sdk.payment.TransactionData
import sdk.payment.Transaction as TransactionRequest
import sdk.payment.Transaction.InstallmentTransaction
import sdk.payment.Transaction.ReversalTransaction
import sdk.payment.Transaction.VoidTransaction
import sdk.payment.TransactionResult
import sdk.payment.TransactionState
import sdk.payment.TransactionType

/**
 * Builds the SDK state for the current internal state. Each callback it hands to the SDK calls a
 * method on this same internal state from inside launchAsync, so the SDK drives the state forward
 * only through those lambdas.
 */
fun WrappedTransactionState.createDeviceSession(
    mapper: CompositeDeviceMapper,
    logContextFactory: LogContextFactory
): TransactionState {
    // Any internal state without a branch here reaches the final else and throws
    // IllegalStateException, so a new state type needs its own branch before a session can enter
    // it.
    return when (this) {
        is DeviceRequiredState -> {
            // The SDK device is converted by the composite mapper, and its configuration is
            // converted by toSdkConfig. Both results are then passed together to provideDevice.
            TransactionState.DeviceRequiredState(
                { sdkDevice ->
                    launchAsync { provideDevice(mapper.mapDevice(sdkDevice), sdkDevice.configuration.toSdkConfig()) }
                },
                logContextFactory
            )
        }
        is EnablementTokenRequiredState -> {
            // The SDK has no state that asks for an enablement token: the request is refused, so
            // the reader is let go, and the SDK is told the device cannot be used.
            launchAsync { provideEnablementToken(EnablementTokenResult.Rejected("Enablement token not supported")) }
            TransactionState.ErrorState(
                TransactionResult.InvalidDevice,
                RuntimeException("Enablement token not supported")
            )
        }

        is ReadConfigRequiredState -> {
            // The SDK supplies read settings, and mapTerminalConfig turns them into a ReadConfig
            // before provideReadConfig receives it.
            TransactionState.ProvideConfigState(
                { config -> launchAsync { provideReadConfig(config.mapTerminalConfig()) } },
                logContextFactory
            )
        }

        is SelectEmvAppState -> {
            // The offered applications go out through mapToSdkModel, and the chosen one comes back
            // through mapEmvApp. Both directions handle only the version-key and name-key kinds,
            // and any other kind throws RuntimeException.
            TransactionState.SelectEmvAppState(
                availableEmvApps.map { it.mapToSdkModel() },
                logContextFactory
            ) { emvApp -> launchAsync { selectEmvApp(emvApp.mapEmvApp()) } }
        }
        is CardDataTransactionState.CancelState -> {
            // Cancel, refund and sale confirmation states share one shape. The first callback
            // takes an SDK transaction and serializes it with mapTransactionRequest. The second
            // takes ConfirmationData the caller has already built. The third rejects. Both confirm
            // paths end in mapCardTransactionConfirmation, which parses the JSON text into a
            // JsonObject.
            TransactionState.ConfirmationState.CancelConfirmationState(
                cardData.mapCardToSdkModel(),
                { confirmation ->
                    launchAsync {
                        // The JSON text produced by mapTransactionRequest is parsed straight back
                        // into a JsonObject here, paired with the request's auth token.
                        confirm(confirmation.mapTransactionRequest().mapCardTransactionConfirmation())
                    }
                },
                { confirmation -> launchAsync { confirm(confirmation.mapCardTransactionConfirmation()) } },
                { launchAsync { reject() } },
                logContextFactory
            )
        }

        is CardDataTransactionState.RefundState -> {
            // Same three-callback layout as the cancel branch, with refund card data.
            TransactionState.ConfirmationState.RefundConfirmationState(
                cardData.mapCardToSdkModel(),
                { confirmation ->
                    launchAsync {
                        confirm(confirmation.mapTransactionRequest().mapCardTransactionConfirmation())
                    }
                },
                { confirmation -> launchAsync { confirm(confirmation.mapCardTransactionConfirmation()) } },
                { launchAsync { reject() } },
                logContextFactory
            )
        }

        is CardDataTransactionState.SaleState -> {
            // Same three-callback layout as the cancel branch, with sale card data.
            TransactionState.ConfirmationState.SaleConfirmationState(
                cardData.mapCardToSdkModel(),
                { confirmation ->
                    launchAsync {
                        confirm(confirmation.mapTransactionRequest().mapCardTransactionConfirmation())
                    }
                },
                { confirmationJson -> launchAsync { confirm(confirmationJson.mapCardTransactionConfirmation()) } },
                { launchAsync { reject() } },
                logContextFactory
            )
        }
        is CardBoundState.CancelCardState -> {
            // Each request state carries the mapped card, the response data reduced to its
            // authorization code, and the transaction type from mapRefundModel. Cancel uses
            // mapCardData here, refund uses mapSignatureData and payment uses mapPinData.
            TransactionState.TransactionRequestState.CancelRequestState(
                cardData.mapCardToSdkModel(),
                cancelData.mapCardData(),
                transactionData.mapRefundModel()
            )
        }
        is CardBoundState.RefundCardState -> {
            TransactionState.TransactionRequestState.RefundRequestState(
                cardData.mapCardToSdkModel(),
                refundData.mapSignatureData(),
                transactionData.mapRefundModel()
            )
        }
        is CardBoundState.PaymentCardState -> {
            TransactionState.TransactionRequestState.PaymentRequestState(
                cardData.mapCardToSdkModel(),
                paymentData.mapPinData(),
                transactionData.mapRefundModel()
            )
        }
        is ErrorState -> {
            // The cause is optional. When it is present, mapException swaps stale-version and
            // payment-state exceptions for SDK error types and passes every other exception
            // through unchanged.
            TransactionState.ErrorState(
                error.mapTransactionResult(),
                cause?.mapException()
            )
        }

        is RecoverableErrorState -> {
            // The trailing lambda is the recovery callback. It runs recover on the internal state
            // inside launchAsync.
            TransactionState.RecoverableErrorState(
                error.mapTransactionResult(),
                logContextFactory
            )
            { launchAsync { recover() } }
        }
        else -> throw IllegalStateException("No SDK state for $this")
    }
}


/**
 * A TotalAmount becomes a single total. Every other breakdown is cast to TaxList, so any third
 * subtype of AmountBreakdown would fail with ClassCastException.
 */
private fun AmountBreakdown.mapTaxes(): TransactionAmount {
    return when (this) {
        is AmountBreakdown.TotalAmount -> {
            mapTaxDetail()
        }
        else -> {
            (this as AmountBreakdown.TaxList).mapTaxBreakdown()
        }
    }
}


/**
 * Copies the amount unchanged and rebuilds the currency from its numeric code, symbol and
 * exponent. The exponent is converted by mapPinTries.
 */
fun Money.mapAmount() = money.Money(
    amount,
    money.Currency(
        currency.numericCode,
        currency.symbol,
        currency.exponent.mapPinTries()
    )
)

/**
 * Only ZERO and TWO are handled and there is no else branch. Adding an exponent to the SDK enum
 * therefore stops compilation until it is mapped here.
 */
fun Currency.CurrencyExponent.mapPinTries(): money.Currency.Exponent {
    return when (this) {
        Currency.CurrencyExponent.ZERO -> money.Currency.Exponent.ZERO
        Currency.CurrencyExponent.TWO -> money.Currency.Exponent.TWO
    }
}

private fun AmountBreakdown.TotalAmount.mapTaxDetail() =
    TransactionAmount.Total(total.mapAmount())

private fun AmountBreakdown.TaxList.mapTaxBreakdown() =
    TransactionAmount.TaxedAmount(taxes.mapTaxItems())

/**
 * Keeps the input order, one gateway tax per SDK tax. An empty list gives an empty list.
 */
private fun List<Tax>.mapTaxItems(): List<payment.transaction.Tax> {
    val taxItems = ArrayList<payment.transaction.Tax>()
    forEach { taxItems.add(it.mapTaxItem()) }
    return taxItems
}

private fun Tax.mapTaxItem() =
    payment.transaction.Tax(amount.mapAmount(), label)


/**
 * Net is always mapped. Taxes go through mapTaxes. A null tip stays null rather than becoming
 * zero.
 */
fun Amounts.mapTransactionContext(): TransactionTotal {
    return TransactionTotal(
        net.mapAmount(),
        taxes.mapTaxes(),
        tip?.mapAmount()
    )
}

/**
 * The timeout passes through unchanged, in milliseconds. Duplicate read modes collapse in toSet.
 * The last ReadConfig argument is always null on this path.
 */
fun DeviceConfig.mapTerminalConfig(): ReadConfig {
    return ReadConfig(
        timeoutInMillis,
        readModes.map { it.mapReadModeToLib() }.toSet(),
        cardInsertionStatus.mapCardInsertion(),
        transactionTotals.mapTransactionContext(),
        null
    )
}

/**
 * Only an SdkDeviceId can be unwrapped. Any other DeviceIdentifier implementation throws
 * ClassCastException.
 */
fun DeviceIdentifier.mapDeviceCapabilities(): DeviceId = (this as SdkDeviceId).id

/**
 * Each insertion status has exactly one counterpart, and there is no else branch.
 */
fun CardInsertion.mapCardInsertion() = when (this) {
    CardInsertion.Inserted -> CardInsertionStatus.Inserted
    CardInsertion.NotInserted -> CardInsertionStatus.NotInserted
    CardInsertion.Any -> CardInsertionStatus.Any
}

/**
 * Inverse of mapReadModeFromLib further down. A mode is unchanged after passing through both
 * functions.
 */
fun CardReadMode.mapReadModeToLib() = when (this) {
    CardReadMode.Nfc -> ReadMode.Nfc
    CardReadMode.Chip -> ReadMode.Chip
    CardReadMode.Swipe -> ReadMode.Swipe
}

/**
 * For swipe cards, only the presence of pinData is passed on, as a boolean, never the PIN data
 * itself. For chip cards, the application is null when either tlvs or its app is null, and a null
 * cvmResult stays null.
 */
fun ReaderCardData.mapCardToSdkModel(): CardData =
    when (this) {
        is ReaderCardData.SwipeCardData -> CardData.SwipeCardData(
            cardHolderName,
            maskedPan,
            serviceCode,
            pinData != null
        )
        is ReaderCardData.ChipCardData -> CardData.ChipCardData(
            mode.mapReadModeFromLib(),
            cardHolderName,
            maskedPan,
            tlvs?.app?.mapToSdkModel(),
            cvmResult?.mapCvmMethod()
        )
    }

/**
 * PIN and CONFIRMATION_CODE_VERIFIED both become PIN, so the SDK side cannot tell them apart.
 * UNKNOWN throws instead of mapping.
 */
fun CvmResult.mapCvmMethod(): CvmMethod = when (this) {
    CvmResult.NO_CVM -> CvmMethod.NO_CVM
    CvmResult.SIGNATURE -> CvmMethod.SIGNATURE
    CvmResult.PIN,
    CvmResult.CONFIRMATION_CODE_VERIFIED -> CvmMethod.PIN
    CvmResult.UNKNOWN -> throw IllegalStateException("Unknown CVM")
}

/**
 * Maps each internal result to the SDK result of the same meaning. Messages, codes and decline
 * reasons are copied where the SDK type has a field for them.
 */
fun WrappedTransactionResult.mapTransactionResult(): TransactionResult {
    return when (this) {
        WrappedTransactionResult.Aborted -> TransactionResult.Aborted
        is WrappedTransactionResult.InternalError -> TransactionResult.InternalError
        WrappedTransactionResult.ConfigurationError -> TransactionResult.ConfigurationError
        is WrappedTransactionResult.ReadError.AidNotSupported -> TransactionResult.ReadError.AidNotSupported
        is WrappedTransactionResult.ReadError.OtherReadError -> TransactionResult.ReadError.ReadErrorOther(
            message
        )

        WrappedTransactionResult.ReadModesNotSupported -> TransactionResult.ReadModesNotSupported
        is WrappedTransactionResult.DeclineResult.Declined.DeclinedOnline -> TransactionResult.Declined.DeclinedBase.DeclinedOnline(
            code,
            processorCode,
            message
        )

        is WrappedTransactionResult.DeclineResult.Declined.DeclinedOther -> TransactionResult.Declined.DeclinedBase.DeclinedOther(
            reason.mapReasonToSdk(),
            message
        )

        WrappedTransactionResult.DeclineResult.Terminated -> TransactionResult.Declined.Terminated
        is WrappedTransactionResult.TransactionTimeoutResult.TimeoutCard -> TransactionResult.TransactionTimeout.CardTimeout
        is WrappedTransactionResult.TransactionTimeoutResult.TimeoutPin -> TransactionResult.TransactionTimeout.PinTimeout
        WrappedTransactionResult.InvalidDevice -> TransactionResult.InvalidDevice
        is WrappedTransactionResult.InvalidParameter -> TransactionResult.InvalidParameter(message)
        WrappedTransactionResult.ActionRequired.CardMustBeInserted -> TransactionResult.CardIssue.CardMustBeInserted
        WrappedTransactionResult.ActionRequired.MustRemoveCard -> TransactionResult.CardIssue.MustRemoveCard
        is WrappedTransactionResult.PairingResult.ConnectionFailed -> TransactionResult.ConnectionFailed(
            message
        )
        WrappedTransactionResult.PairingResult.ManualPairingRequired -> TransactionResult.ManualPairingRequired
        WrappedTransactionResult.TransactionRejected -> TransactionResult.TransactionRejected
        WrappedTransactionResult.CurrencyExponentNotSupported -> TransactionResult.CurrencyExponentNotSupported
    }
}

/**
 * A one-to-one enum mapping of decline reasons with no else branch. A new reason must be added
 * here before the code compiles.
 */
fun WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.mapReasonToSdk(): TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason =
    when (this) {
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.OfflineDeclined ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.OfflineDeclined
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.InvalidData ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.InvalidData
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.ServerError ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.ServerError
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.DoFallback ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.DoFallback
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.Unauthorized ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.Unauthorized
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.NfcTryAgain ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.NfcTryAgain
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.SeePhone ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.SeePhone
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.UnableToGoOnline ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.UnableToGoOnline
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.EmvCardBlocked ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.EmvCardBlocked
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.DeclineReason.HardwareCancelled ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.DeclinedReason.HardwareCancelled
    }


/**
 * Walks every ReadMode value and keeps those the request supports. The result follows ReadMode
 * declaration order, because mutableSetOf keeps insertion order. For example, a request supporting
 * only Chip and Nfc gives a set of those two modes, and a request supporting none gives an empty
 * set.
 */
fun WrappedTransactionRequest.supportedReadModes(): Set<CardReadMode> =
    ReadMode.values().let { modes ->
        mutableSetOf<CardReadMode>().also { cardModes ->
            for (mode in modes) {
                if (supportsReadMode(mode)) {
                    cardModes.add(mode.mapReadModeFromLib())
                }
            }
        }
    }

/**
 * When batteryInfo is null, both the percentage and the charging flag are null. Otherwise both are
 * read from the same battery object.
 */
fun WrappedReaderInfo.mapReaderInfo(): ReaderInfo {
    return ReaderInfo(
        id,
        firmware,
        serial,
        hardwareVersion,
        model.mapReaderType(),
        batteryInfo?.percentage,
        batteryInfo?.charging
    )
}

/**
 * Each supported reader type maps to one SDK model. Any reader type not listed throws
 * IllegalStateException.
 */
fun ReaderType.mapReaderType() = when (this) {
    ReaderType.GardazoQposBt -> ReaderModel.QposBt
    ReaderType.GardazoQposCute -> ReaderModel.QposCute
    ReaderType.GardazoQposMini -> ReaderModel.QposMini
    ReaderType.GardazoAlbeLor -> ReaderModel.AlbeLor
    // A phone acting as reader is reported as a Bluetooth QPOS
    ReaderType.Phone -> ReaderModel.QposBt
    ReaderType.SelderixSmartPos -> ReaderModel.SmartPos
    ReaderType.MoreFunSmartPos -> ReaderModel.MoreFun
    else -> throw IllegalStateException("Reader not supported")
}

/**
 * Like mapDeviceCapabilities, this unwraps by cast. Any other implementation of the connection
 * strength type throws ClassCastException.
 */
fun DeviceConnectionStrength.mapReaderDevice(): ConnectionStrength =
    (this as SdkNormalDeviceConnectionStrength).strength

/**
 * Wraps the device rather than copying its fields.
 */
fun CardReader.mapCardReader(): Device = SdkNormalDevice(this)

/**
 * Every connected variant dereferences device and readerInfo with !!, so a connected status
 * missing either one throws NullPointerException. Primary and secondary without a mode both become
 * ReaderReady. With a mode, primary becomes a read request and secondary a read result.
 */
fun ReaderStatus.mapReaderEvent(): ReaderEvent = when (this) {
    is ReaderStatus.ReaderConnected.ReaderConnectedPrimary -> ReaderEvent.ReaderInfoState.ReaderReady(
        device!!.mapCardReader(),
        readerInfo!!.mapReaderInfo()
    )
    is ReaderStatus.ReaderConnected.ReaderConnectedSecondary -> ReaderEvent.ReaderInfoState.ReaderReady(
        device!!.mapCardReader(),
        readerInfo!!.mapReaderInfo()
    )
    is ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary -> ReaderEvent.ReaderInfoState.CardReadState.CardReadRequest(
        device!!.mapCardReader(),
        readerInfo!!.mapReaderInfo(),
        cardReadMode.mapReadModeFromLib()
    )
    is ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModeSecondary -> ReaderEvent.ReaderInfoState.CardReadState.CardReadResult(
        device!!.mapCardReader(),
        readerInfo!!.mapReaderInfo(),
        cardReadMode.mapReadModeFromLib()
    )
    is ReaderStatus.ReaderConnected.ReaderConnectedNone -> ReaderEvent.ReaderInfoState.ReaderAttached(
        device!!.mapCardReader(),
        readerInfo!!.mapReaderInfo()
    )
    is ReaderStatus.ReaderConnected.ReaderConnectedWithRequest -> ReaderEvent.ReaderInfoState.MultiModeReadState(
        device!!.mapCardReader(),
        readerInfo!!.mapReaderInfo(),
        transactionRequest.supportedReadModes()
    )
    is ReaderStatus.ReaderDetected -> ReaderEvent.DeviceState(device.mapCardReader())
    // Idle is an object match, not a type check, and maps to the shared idle instance.
    ReaderStatus.ReaderIdle -> ReaderEvent.IdleState.idle
}

/**
 * Only the transaction type is carried across. This function and the next one are inverses.
 */
fun WrappedTransactionData.mapRefundModel() =
    TransactionData(type.mapTransactionType())

fun TransactionData.mapWrappedTransactionData() =
    WrappedTransactionData(type.mapWrappedTransactionType())


/**
 * Sale, refund and cancel map to themselves, with no else branch.
 */
fun WrappedTransactionType.mapTransactionType() =
    when (this) {
        WrappedTransactionType.Sale -> TransactionType.Sale
        WrappedTransactionType.Refund -> TransactionType.Refund
        WrappedTransactionType.Cancel -> TransactionType.Cancel
    }

fun TransactionType.mapWrappedTransactionType() =
    when (this) {
        TransactionType.Sale -> WrappedTransactionType.Sale
        TransactionType.Refund -> WrappedTransactionType.Refund
        TransactionType.Cancel -> WrappedTransactionType.Cancel
    }

/**
 * Wraps the internal application object, and mapEmvApp below unwraps it again. Any application
 * that is neither a version key nor a name key throws RuntimeException.
 */
fun EmvApplication.mapToSdkModel(): EmvApp = when (this) {
    is AppVersionKey -> EmvAppVersionKey(this)
    is AppNameKey -> EmvAppNameKey(this)
    else -> throw RuntimeException("Unable to map $this to SDKEmvApp")
}

/**
 * A new ResourceFactory is created on every call. Asset resources and URI resources then go to
 * their matching factory method.
 */
fun FileWrapper.mapPrinterResult(): ResourceSource {
    val resourceFactory = ResourceFactory(resourceContext)
    return when (this) {
        is FileWrapper.AssetResource -> {
            resourceFactory.createAsset(resource)
        }
        is FileWrapper.UriResource -> {
            resourceFactory.createUri(resource)
        }
    }
}

/**
 * Only the authorization code is copied, and the same holds for the cancel and payment variants
 * below.
 */
fun RefundResponseData.mapSignatureData(): RefundData {
    return RefundData(
        authorizationCode
    )
}

fun CancelResponseData.mapCardData(): CancelData {
    return CancelData(
        authorizationCode
    )
}


fun PaymentResponseData.mapPinData(): PaymentData {
    return PaymentData(authorizationCode)
}
/**
 * Both establishment types map one-to-one, with no else branch.
 */
fun Establishment.EstablishmentType.mapMerchantRole(): payment.gateway.GwEstablishment.EstablishmentType =
    when (this) {
        Establishment.EstablishmentType.EndMerchant -> payment.gateway.GwEstablishment.EstablishmentType.EndMerchant
        Establishment.EstablishmentType.Intermediary -> payment.gateway.GwEstablishment.EstablishmentType.Intermediary
    }

/**
 * For a missing permission, the list of needed permissions is kept. The other two error kinds
 * carry no data.
 */
fun ScanState.ErrorType.toScanErrorType(): ScanErrorInfo.ScanErrorType {
    return when (this) {
        is ScanState.ErrorType.PermissionNotGiven -> {
            ScanErrorInfo.ScanErrorType.PermissionMissing(listPermissionNeeded)
        }
        is ScanState.ErrorType.UnsupportedType -> {
            ScanErrorInfo.ScanErrorType.UnsupportedType
        }
        is ScanState.ErrorType.UnavailableType -> {
            ScanErrorInfo.ScanErrorType.UnavailableType
        }
    }
}

/**
 * Stale-version and payment-state exceptions are replaced by new SDK errors that do not receive
 * the original exception. Any other exception is returned as the same instance.
 */
fun Exception.mapException(): Exception {
    return when (this) {
        is StaleVersionException -> StaleVersionError()
        is PaymentStateException -> PaymentStateError()
        else -> this
    }
}

/**
 * Inverse of mapReadModeToLib. It is also used by supportedReadModes and mapReaderEvent.
 */
fun ReadMode.mapReadModeFromLib() = when (this) {
    ReadMode.Nfc -> CardReadMode.Nfc
    ReadMode.Chip -> CardReadMode.Chip
    ReadMode.Swipe -> CardReadMode.Swipe
}

/**
 * Models without a listed case become Unknown instead of throwing. Unknown then maps back to
 * Unknown through mapDeviceModel.
 */
fun DeviceModel.mapDeviceType() = when (this) {
    DeviceModel.Qpos -> DeviceType.Qpos
    DeviceModel.AlbeLor -> DeviceType.AlbeLor
    DeviceModel.SmartPos -> DeviceType.SmartPos
    DeviceModel.MoreFun -> DeviceType.MoreFun
    else -> DeviceType.Unknown
}

/**
 * Inverse of mapDeviceType. Any unlisted type, including Unknown, gives DeviceModel.Unknown.
 */
fun DeviceType.mapDeviceModel() = when (this) {
    DeviceType.Qpos -> DeviceModel.Qpos
    DeviceType.AlbeLor -> DeviceModel.AlbeLor
    DeviceType.SmartPos -> DeviceModel.SmartPos
    DeviceType.MoreFun -> DeviceModel.MoreFun
    else -> DeviceModel.Unknown
}


/**
 * Rebuilds the internal application from appId and appName. Only the version-key form also copies
 * code.
 */
fun EmvApp.mapEmvApp(): EmvApplication {
    return when (this) {
        is EmvAppVersionKey -> AppVersionKey(appId, appName, code)
        is EmvAppNameKey -> AppNameKey(appId, appName)
        else -> {
            throw RuntimeException("Unable to map $this to EmvApp")
        }
    }
}


/**
 * Wraps the raw value in a Bin unchanged.
 */
fun DataItem.mapDataItem() = Bin(value)

fun ConfirmationData.mapCardTransactionConfirmation(): CardTransactionConfirmation {
    // Malformed text makes JsonParser throw. Valid JSON that is not an object, such as an array,
    // makes asJsonObject throw IllegalStateException.
    val jsonObject = JsonParser.parseString(json).asJsonObject
    // The token string is always tagged as Bearer, whatever the SDK supplied.
    return CardTransactionConfirmation(jsonObject, AuthToken(authToken, AuthToken.TokenType.Bearer))
}

// Serializes the request into the JSON body expected by the card transaction confirmation
fun TransactionRequest.mapTransactionRequest(): ConfirmationData {
    // Registers custom serializers for the gateway address, merchant and establishment types.
    // toJsonTree below uses these instead of Gson's default field reflection for those three
    // types.
    val gson = GsonBuilder().apply {
        registerTypeAdapter(payment.gateway.Address::class.java, AddressSerializer())
        registerTypeAdapter(payment.gateway.Merchant::class.java, MerchantSerializer())
        registerTypeAdapter(payment.gateway.Establishment::class.java, LegalEntitySerializer())
    }.create()
    // Builds the JSON fields every confirmation shares. Nested objects such as billingInfo and
    // paymentMethod are created here so the branches below can add to them.
    val json = JsonObject().apply {
        addProperty("applicationKey", applicationKey)
        add("billingInfo", JsonObject().apply { addProperty("ticketNumber", ticketNumber) })
        add("context", JsonObject().apply {
            // mapEstablishment recurses through intermediaries, so this tree may nest one
            // establishment inside another.
            add("establishment", gson.toJsonTree(establishment.mapEstablishment()))
        })
        add("merchant", gson.toJsonTree(merchant.mapMerchant()))
        add("paymentMethod", JsonObject().apply {
            add("cardInfo", JsonObject().apply {
                // The card type is sent as its toString text, and the brand as its brand field.
                addProperty("cardType", additionalCardData.cardType.toString())
                addString("cvv", additionalCardData.cvv)
                addProperty("brand", additionalCardData.brand.brand)
            })
            add("entryMode", JsonObject().apply { addProperty("fallback", isFallback) })
            // accountType may be null, in which case null is handed to addString.
            addString("accountType", accountType?.toString())
        })
        addProperty("refNumber", refNumber)
        addProperty("terminalId", terminalId)
        // TimeZoneFormatter turns the time zone into its string form.
        addProperty("timeZone", TimeZoneFormatter.format(timeZone))
        addString("externalData", customerReference)
    }
    // The branch adds the fields specific to each subtype to the shared object, then serializes
    // it. All three branches pair the JSON text with the raw token string.
    return when (this) {
        is InstallmentTransaction -> {
            // paymentMethod always exists because it was added above, so the get and asJsonObject
            // calls here do not fail.
            json.get("paymentMethod").asJsonObject.add("paymentPlan", JsonObject().apply {
                addProperty("installments", installments)
                addString("code", description)
            })
            // Only installment transactions get billingInfo.totals with a net amount. Void and
            // reversal JSON carries no amount.
            json.get("billingInfo").asJsonObject.add("totals", JsonObject().apply {
                addNumber("net", amount)
            })
            ConfirmationData(json.toString(), authToken.token)
        }
        is VoidTransaction -> {
            // Void and reversal both add parentRefNumber at the top level, next to refNumber.
            json.addProperty("parentRefNumber", parentRefNumber)
            ConfirmationData(json.toString(), authToken.token)
        }
        is ReversalTransaction -> {
            json.addProperty("parentRefNumber", parentRefNumber)
            ConfirmationData(json.toString(), authToken.token)
        }
    }
}

/**
 * The merchant type is always Aggregator, whatever the SDK merchant holds.
 */
fun Merchant.mapMerchant() =
    payment.gateway.Merchant(id, payment.gateway.GwMerchant.MerchantType.Aggregator, name, fiid, logicalNetwork)

/**
 * Recurses on intermediary until it reaches null. For example, an end merchant whose intermediary
 * has no intermediary of its own produces two nested levels. A null address stays null.
 */
fun Establishment.mapEstablishment(): payment.gateway.Establishment =
    payment.gateway.Establishment(
        address?.mapBillingAddress(),
        businessCategoryCode,
        docNumber,
        docType,
        email,
        legalName,
        phoneNumber,
        tradeName,
        type.mapMerchantRole(),
        intermediary?.mapEstablishment()
    )

/**
 * Copies the six address fields in the constructor's positional order, so reordering them here
 * would put values into the wrong fields without any error.
 */
fun Address.mapBillingAddress(): payment.gateway.Address =
    payment.gateway.Address(addressLine1, addressLine2, city, countryCode, postalCode, state)
