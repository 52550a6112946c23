@file:JvmName("TransactionMapper")

package app.mapping

import app.card.AppNameKey
import app.card.AppVersionKey
import app.card.Bin
import app.card.model.CardInsertionStatus
import pos.reader.CardInsertionStatus as CardInsertion
import pos.reader.CardReadMode
import pos.reader.Device
import pos.reader.SDKReadConfig as DeviceConfig
import pos.reader.ReaderRank as DeviceConnectionStrength
import pos.reader.DeviceId as DeviceIdentifier
import pos.reader.ReaderModel as DeviceModel
import pos.reader.ReaderState as ReaderEvent
import app.device.sdk.SdkDeviceId
import app.device.sdk.SdkNormalDevice
import app.device.sdk.SdkNormalDeviceConnectionStrength
import app.device2.CardReader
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
import app.payments.transaction.WrappedTransactionRequest
import app.reader.info.ReaderType
import app.reader.info.WrappedReaderInfo
import app.reader.model.ReadMode
import app.reader.model.WrappedTransactionType
import app.resource.ResourceSource
import app.scan.ScanErrorInfo
import app.serialization.gson.AddressSerializer
import app.serialization.gson.LegalEntitySerializer
import app.serialization.gson.MerchantSerializer
import app.state.WrappedTransactionState
import app.state.WrappedTransactionState.CardBoundState
import app.state.WrappedTransactionState.CardDataTransactionState
import app.state.WrappedTransactionState.DeviceRequiredState
import app.state.WrappedTransactionState.EnablementTokenRequiredState
import app.state.WrappedTransactionState.ErrorState
import app.state.WrappedTransactionState.ReadConfigRequiredState
import app.state.WrappedTransactionState.RecoverableErrorState
import app.state.WrappedTransactionState.SelectEmvAppState
import app.state2.ScanState
import app.time.TimeZoneFormatter
import app.transaction2.CardTransactionConfirmation
import app.transaction2.ReadConfig
import app.transaction2.WrappedTransactionResult
import com.ixvaza.reader.model.card.CardData as ReaderCardData
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import telmetec.addNumber
import telmetec.addString
import payment.transaction.TransactionAmount
import payment.transaction.WrappedTransactionData
import sdk.payment.Address
import sdk.payment.AmountBreakdown
import sdk.payment.Amounts
import sdk.payment.CancelData
import sdk.payment.ConfirmationData
import sdk.payment.Currency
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
import app.payments.transaction.TransactionRequest
import app.payments.transaction.TransactionRequest.InstallmentTransaction
import app.payments.transaction.TransactionRequest.ReversalTransaction
import app.payments.transaction.TransactionRequest.VoidTransaction
import sdk.payment.TransactionResult
import sdk.payment.TransactionState
import sdk.payment.TransactionType

fun WrappedTransactionState.createDeviceSession(
    mapper: CompositeDeviceMapper,
    logContextFactory: LogContextFactory
): TransactionState {
    // Every callback handed to the SDK state runs its action through launchAsync, so the SDK
    // caller is not blocked while the wrapped state handles the device, config, app choice or
    // confirmation.
    return when (this) {
        is DeviceRequiredState -> {
            TransactionState.DeviceRequiredState(
                { sdkDevice ->
                    launchAsync { provideDevice(mapper.mapDevice(sdkDevice), sdkDevice.config.id) }
                },
                logContextFactory
            )
        }
        is EnablementTokenRequiredState -> {
            // This state cannot be turned into an SDK state; reaching it throws instead of
            // returning a value.
            throw RuntimeException("Enablement token not supported")
        }

        is ReadConfigRequiredState -> {
            TransactionState.ProvideConfigState(
                { config -> launchAsync { provideReadConfig(config.mapTerminalConfig()) } },
                logContextFactory
            )
        }

        is SelectEmvAppState -> {
            TransactionState.SelectEmvAppState(
                availableApps.map { it.mapToSdkModel() },
                logContextFactory
            ) { emvApp -> launchAsync { selectEmvApp(emvApp.mapEmvApp()) } }
        }
        is CardDataTransactionState.CancelState -> {
            TransactionState.ConfirmationState.CancelConfirmationState(
                cardData.mapCardToSdkModel(),
                { confirmation ->
                    launchAsync {
                        // The first callback takes a full TransactionRequest and builds the JSON
                        // body itself before confirming; the second takes already-built
                        // ConfirmationData and passes it straight through.
                        confirm(confirmation.mapTransactionRequest().mapCardTransactionConfirmation())
                    }
                },
                { confirmation -> launchAsync { confirm(confirmation.mapCardTransactionConfirmation()) } },
                { launchAsync { reject() } },
                logContextFactory
            )
        }

        is CardDataTransactionState.RefundState -> {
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
            // The cause is passed through mapException, so stale-version and payment-state
            // exceptions reach the SDK as their error types and any other exception is passed
            // unchanged.
            TransactionState.ErrorState(
                error.mapTransactionResult(),
                cause?.mapException()
            )
        }

        is RecoverableErrorState -> {
            // The recover callback is given as a trailing lambda after the log context.
            TransactionState.RecoverableErrorState(
                error.mapTransactionResult(),
                logContextFactory
            )
            { launchAsync { recover() } }
        }
    }
}


/**
 * Any breakdown that is not TotalAmount is cast to TaxList; a further AmountBreakdown subtype
 * would fail this cast with ClassCastException.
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


fun Money.mapAmount() = money.Money(
    amount,
    money.Currency(
        currency.numericCode,
        currency.symbol,
        currency.exponent.mapPinTries()
    )
)

fun Currency.Exponent.mapPinTries(): money.Currency.Exponent {
    return when (this) {
        Currency.Exponent.ZERO -> money.Currency.Exponent.ZERO
        Currency.Exponent.TWO -> money.Currency.Exponent.TWO
    }
}

private fun AmountBreakdown.TotalAmount.mapTaxDetail() =
    TransactionAmount.TotalAmount(total.mapAmount())

private fun AmountBreakdown.TaxList.mapTaxBreakdown() =
    TransactionAmount.TaxList(taxes.mapTaxItems())

/**
 * Order is kept: the tax at index i maps to the result at index i, and an empty list gives an
 * empty list.
 */
private fun List<Tax>.mapTaxItems(): List<payment.transaction.Tax> {
    val taxItems = ArrayList<payment.transaction.Tax>()
    forEach { taxItems.add(it.mapTaxItem()) }
    return taxItems
}

private fun Tax.mapTaxItem() =
    payment.transaction.Tax(amount.mapAmount(), label)


/**
 * The tip is optional and stays null when absent; net and taxes are always mapped.
 */
fun Amounts.mapTransactionContext(): TransactionTotal {
    return TransactionTotal(
        net.mapAmount(),
        taxes.mapTaxes(),
        tip?.mapAmount()
    )
}

/**
 * The read modes are collected into a set, so duplicates in the device config collapse to one
 * entry.
 */
fun DeviceConfig.mapTerminalConfig(): ReadConfig {
    return ReadConfig(
        timeoutMs,
        readModes.map { it.mapReadModeToLib() }.toSet(),
        cardInsertion.mapCardInsertion(),
        transactionTotal.mapTransactionContext(),
        null
    )
}

/**
 * Only works for SdkDeviceId; any other DeviceIdentifier throws ClassCastException.
 */
fun DeviceIdentifier.mapDeviceCapabilities(): DeviceId = (this as SdkDeviceId).id

fun CardInsertion.mapCardInsertion() = when (this) {
    CardInsertion.Inserted -> CardInsertionStatus.Inserted
    CardInsertion.NotInserted -> CardInsertionStatus.NotInserted
    CardInsertion.Any -> CardInsertionStatus.Any
}

fun CardReadMode.mapReadModeToLib() = when (this) {
    CardReadMode.Nfc -> ReadMode.Nfc
    CardReadMode.Chip -> ReadMode.Chip
    CardReadMode.Swipe -> ReadMode.Swipe
}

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

fun CvmResult.mapCvmMethod(): CvmMethod = when (this) {
    CvmResult.NO_CVM -> CvmMethod.NO_CVM
    CvmResult.SIGNATURE -> CvmMethod.SIGNATURE
    // A verified confirmation code is reported to the SDK as PIN.
    CvmResult.PIN,
    CvmResult.CONFIRMATION_CODE_VERIFIED -> CvmMethod.PIN
    // An unknown CVM result throws, which aborts the mapping of the whole card data.
    CvmResult.UNKNOWN -> throw IllegalStateException("Unknown CVM")
}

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

fun WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.mapReasonToSdk(): TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason =
    when (this) {
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.OfflineDeclined ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.OfflineDeclined
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.InvalidData ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.InvalidData
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.ServerError ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.ServerError
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.DoFallback ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.DoFallback
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.Unauthorized ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.Unauthorized
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.NfcTryAgain ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.NfcTryAgain
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.SeePhone ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.SeePhone
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.UnableToGoOnline ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.UnableToGoOnline
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.EmvCardBlocked ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.EmvCardBlocked
        WrappedTransactionResult.DeclineResult.Declined.DeclinedOther.Reason.HardwareCancelled ->
            TransactionResult.Declined.DeclinedBase.DeclinedOther.Reason.HardwareCancelled
    }


/**
 * Goes through every library read mode and keeps only those the request supports; if none is
 * supported the set is empty.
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
 * Reader types without a case here throw instead of falling back to a default model.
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
 * Only works for SdkNormalDeviceConnectionStrength; other implementations throw
 * ClassCastException.
 */
fun DeviceConnectionStrength.mapReaderDevice(): ConnectionStrength =
    (this as SdkNormalDeviceConnectionStrength).strength

fun CardReader.mapCardReader(): Device = SdkNormalDevice(this)

fun ReaderStatus.mapReaderEvent(): ReaderEvent = when (this) {
    is ReaderStatus.Connected.Idle -> ReaderEvent.Connected.Idle(
        device.mapCardReader(),
        readerInfo.mapReaderInfo()
    )
    is ReaderStatus.Connected.Standby -> ReaderEvent.Connected.Idle(
        device.mapCardReader(),
        readerInfo.mapReaderInfo()
    )
    is ReaderStatus.Connected.CardReading.Started -> ReaderEvent.Connected.CardReading.Started(
        device.mapCardReader(),
        readerInfo.mapReaderInfo(),
        readMode.mapReadModeFromLib()
    )
    is ReaderStatus.Connected.CardReading.Finished -> ReaderEvent.Connected.CardReading.Finished(
        device.mapCardReader(),
        readerInfo.mapReaderInfo(),
        readMode.mapReadModeFromLib()
    )
    is ReaderStatus.Connected.Processing -> ReaderEvent.Connected.Processing(
        device.mapCardReader(),
        readerInfo.mapReaderInfo()
    )
    is ReaderStatus.Connected.WaitingForCard -> ReaderEvent.Connected.WaitingForCard(
        device.mapCardReader(),
        readerInfo.mapReaderInfo(),
        request.supportedReadModes()
    )
    is ReaderStatus.Disconnected -> ReaderEvent.Disconnected(device.mapCardReader())
    ReaderStatus.NotConnected -> ReaderEvent.NotConnected
}

fun WrappedTransactionData.mapRefundModel() =
    TransactionData(type.mapTransactionType())

fun TransactionData.mapWrappedTransactionData() =
    WrappedTransactionData(type.mapWrappedTransactionType())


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
 * Only the two known key kinds can be mapped; any other EmvApplication throws.
 */
fun EmvApplication.mapToSdkModel(): EmvApp = when (this) {
    is AppVersionKey -> EmvAppVersionKey(this)
    is AppNameKey -> EmvAppNameKey(this)
    else -> throw RuntimeException("Unable to map $this to SDKEmvApp")
}

fun ResourceSource.mapPrinterResult(): FileWrapper {
    // A new factory is built on every call from the source's resourceContext.
    val resourceFactory = ResourceFactory(resourceContext)
    return when (this) {
        is ResourceSource.AssetResource -> {
            resourceFactory.createAsset(resource)
        }
        is ResourceSource.UriResource -> {
            resourceFactory.createUri(resource)
        }
    }
}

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
fun Establishment.MerchantRole.mapMerchantRole(): gateway.Establishment.EstablishmentType =
    when (this) {
        Establishment.MerchantRole.EndMerchant -> gateway.Establishment.EstablishmentType.EndMerchant
        Establishment.MerchantRole.Intermediary -> gateway.Establishment.EstablishmentType.Intermediary
    }

fun ScanState.ErrorType.toScanErrorType(): ScanErrorInfo.ScanErrorType {
    return when (this) {
        is ScanState.ErrorType.PermissionMissing -> {
            ScanErrorInfo.ScanErrorType.PermissionMissing(permissions)
        }
        is ScanState.ErrorType.UnsupportedType -> {
            ScanErrorInfo.ScanErrorType.UnsupportedType
        }
        is ScanState.ErrorType.UnavailableType -> {
            ScanErrorInfo.ScanErrorType.UnavailableType
        }
    }
}

fun Exception.mapException(): Exception {
    return when (this) {
        is StaleVersionException -> StaleVersionError()
        is PaymentStateException -> PaymentStateError()
        else -> this
    }
}

fun ReadMode.mapReadModeFromLib() = when (this) {
    ReadMode.Nfc -> CardReadMode.Nfc
    ReadMode.Chip -> CardReadMode.Chip
    ReadMode.Swipe -> CardReadMode.Swipe
}

/**
 * Models without a case here map to Unknown rather than throwing, unlike the reader-type mapping.
 */
fun DeviceModel.mapDeviceType() = when (this) {
    DeviceModel.Qpos -> DeviceType.Qpos
    DeviceModel.AlbeLor -> DeviceType.AlbeLor
    DeviceModel.SmartPos -> DeviceType.SmartPos
    DeviceModel.MoreFun -> DeviceType.MoreFun
    else -> DeviceType.Unknown
}

fun DeviceType.mapDeviceModel() = when (this) {
    DeviceType.Qpos -> DeviceModel.Qpos
    DeviceType.AlbeLor -> DeviceModel.AlbeLor
    DeviceType.SmartPos -> DeviceModel.SmartPos
    DeviceType.MoreFun -> DeviceModel.MoreFun
    else -> DeviceModel.Unknown
}


/**
 * The inverse of mapToSdkModel: the version-key form carries a code and the name-key form does
 * not.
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


fun DataItem.mapDataItem() = Bin(value)

fun ConfirmationData.mapCardTransactionConfirmation(): CardTransactionConfirmation {
    // The confirmation JSON must be a JSON object at top level; a malformed string or a non-object
    // root throws here. The token is always sent as a Bearer token.
    val jsonObject = JsonParser.parseString(json).asJsonObject
    return CardTransactionConfirmation(jsonObject, AuthToken(token, AuthToken.Type.Bearer))
}

// Serializes the request into the JSON body expected by the card transaction confirmation
fun TransactionRequest.mapTransactionRequest(): ConfirmationData {
    // Custom serializers are registered for the gateway address, merchant and establishment types
    // so that nested objects passed to toJsonTree use them instead of Gson's default reflection
    // output.
    val gson = GsonBuilder().apply {
        registerTypeAdapter(gateway.Address::class.java, AddressSerializer())
        registerTypeAdapter(gateway.Merchant::class.java, MerchantSerializer())
        registerTypeAdapter(gateway.Establishment::class.java, LegalEntitySerializer())
    }.create()
    val json = JsonObject().apply {
        addProperty("applicationKey", applicationKey)
        add("billingInfo", JsonObject().apply { addProperty("ticketNumber", ticketNumber) })
        add("context", JsonObject().apply {
            // The establishment is mapped recursively, so an intermediary establishment ends up
            // nested inside the serialized establishment.
            add("establishment", gson.toJsonTree(establishment.mapEstablishment()))
        })
        add("merchant", gson.toJsonTree(merchant.mapMerchant()))
        add("paymentMethod", JsonObject().apply {
            add("cardInfo", JsonObject().apply {
                addProperty("cardType", additionalCardData.cardType.toString())
                // addString is used for values that may be null, such as cvv, accountType and
                // externalData, while addProperty is used for the fields that are always set.
                addString("cvv", additionalCardData.cvv)
                addProperty("brand", additionalCardData.brand.name)
            })
            add("entryMode", JsonObject().apply { addProperty("fallback", isFallback) })
            addString("accountType", accountType?.toString())
        })
        addProperty("refNumber", refNumber)
        addProperty("terminalId", terminalId)
        addProperty("timeZone", TimeZoneFormatter.format(timeZone))
        addString("externalData", externalData)
    }
    // The common body is built first and then extended per request kind, so the shared keys appear
    // once and each branch only adds its own fields before the JSON is turned into a string.
    return when (this) {
        is InstallmentTransaction -> {
            // Installment requests nest the payment plan under "paymentMethod" and the net total
            // under "billingInfo", reusing the objects created above rather than replacing them.
            json.get("paymentMethod").asJsonObject.add("paymentPlan", JsonObject().apply {
                addProperty("installments", installments)
                addString("code", code)
            })
            json.get("billingInfo").asJsonObject.add("totals", JsonObject().apply {
                addNumber("net", net)
            })
            ConfirmationData(json.toString(), deviceToken.value)
        }
        is VoidTransaction -> {
            // Void and reversal requests differ from the shared body only by the parent reference
            // number at the top level.
            json.addProperty("parentRefNumber", parentRefNumber)
            ConfirmationData(json.toString(), deviceToken.value)
        }
        is ReversalTransaction -> {
            json.addProperty("parentRefNumber", parentRefNumber)
            ConfirmationData(json.toString(), deviceToken.value)
        }
    }
}

fun Merchant.mapMerchant() =
    gateway.Merchant(id, gateway.Merchant.MerchantType.Aggregator, name, fiid, logicalNetwork)

fun Establishment.mapEstablishment(): gateway.Establishment =
    gateway.Establishment(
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

fun Address.mapBillingAddress(): gateway.Address =
    gateway.Address(addressLine1, addressLine2, city, countryCode, postalCode, state)
