/*
 * Builds a gateway transaction from a reader request, reader info and card data. fromTransaction
 * combines the private converters for billing, context, card info and entry mode, and formats the
 * request date in UTC. The card's read mode decides both the authentication entity and the entry
 * mode. The concrete card subtype and its CVM result pick the authentication method. Track data,
 * plus PIN data when present, become sensitive data items through toEncryptedData, whose scheme
 * depends on the key type.
 */
package payment.gateway

import app.cardkey.EncryptedCardData
import app.emv2.CvmResult
import app.payment.model.TransactionTotal
import app.payments.errors.PaymentException
import app.reader.info.ReaderInfo
import app.reader.info.ReaderModel
import readmode.ReadMode
import app.reader.request.ReaderRequest
import app.utils.DateFormatter
import com.ixvaza.reader.model.card.CardData
import com.google.gson.JsonObject
import org.joda.time.DateTimeZone

data class GwTransaction(
    val json: JsonObject,
    val gwBillingInfo: BillingInfo,
    val gwContext: Context2,
    val gwCardInfo: CardInfo,
    val gwEntryMode: EntryMode,
    val date: String
) {
    companion object GwTransactionFactory {
        /**
         * Currency is the numeric code of the net total, and the tip is wrapped in a one-element
         * list; a missing tip gives null, not an empty list.
         */
        private fun toBillingInfo(total: TransactionTotal): BillingInfo {
            val currency = total.net.currency.numericCode
            val amount = total.net.amount
            val tax = total.taxes
            val tip = total.tip?.let { listOf(Amount.Tip(it.amount)) }
            return BillingInfo(currency, amount, tax, tip)
        }

        private fun toCardInfo(cardData: CardData): CardInfo {
            return CardInfo(cardData.expireDate, cardData.tlvTags, toTlvList(cardData))
        }

        private fun toContext(cardData: CardData, device: Device): Context2 {
            // The when has no else, so these three read modes cover every case; contactless and
            // chip reads both map to Emv, and swipes map to ByMerchant.
            val cardHolderAuthenticationEntity = when (cardData.mode) {
                ReadMode.Nfc, ReadMode.Chip -> GwContext.CardHolderAuthenticationEntity.Emv
                ReadMode.Swipe -> GwContext.CardHolderAuthenticationEntity.ByMerchant
            }


            // Swipes choose Pin only when a PIN block exists. For chip cards, a PIN CVM without a
            // PIN block maps to OfflinePin, as does CONFIRMATION_CODE_VERIFIED; NO_CVM maps to
            // NotAuthenticated and any other result maps to ManualSignature.
            val authMethod = when (cardData) {
                is CardData.SwipeCardData -> {
                    if (cardData.pinData != null) CardHolderAuthenticationMethod.Pin
                    else CardHolderAuthenticationMethod.ManualSignature
                }
                is CardData.ChipCardData -> {
                    val pinData = cardData.pinData
                    val cvmResult = cardData.cvmResult
                    when {
                        (cvmResult == CvmResult.PIN && pinData != null) ->
                            CardHolderAuthenticationMethod.Pin
                        (cvmResult == CvmResult.PIN && pinData == null) ->
                            CardHolderAuthenticationMethod.OfflinePin
                        cvmResult == CvmResult.CONFIRMATION_CODE_VERIFIED ->
                            CardHolderAuthenticationMethod.OfflinePin
                        cvmResult == CvmResult.NO_CVM ->
                            CardHolderAuthenticationMethod.NotAuthenticated
                        else -> CardHolderAuthenticationMethod.ManualSignature
                    }
                }
            }
            // toReaderModel maps both MoreFunSmartPos and SelderixSmartPos to SelderixSmartPos, so
            // both get the SmartPos interface and every other reader type gets MPos.
            val endUserInterface =
                when (device.model) {
                    ReaderType.SelderixSmartPos -> EndUserInterface.SmartPos
                    else -> EndUserInterface.MPos
                }
            return Context2(
                cardHolderAuthenticationMethod = authMethod,
                endUserInterface = endUserInterface,
                device = device,
                terminalCapabilities = toTerminalInfo(device),
                cardHolderAuthenticationEntity = cardHolderAuthenticationEntity
            )
        }

        private fun toReaderInfo(readerInfo: ReaderInfo): Device {
            // A missing battery info falls back to a percentage of 1.0.
            return Device(readerInfo.batteryInfo?.percentage ?: 1.0, readerInfo.model.toReaderModel(), readerInfo.serial)
                }

        /**
         * DUKPT pairs the KSN with the encrypted data, DYNAMIC_KEY pairs the device key, and
         * FIXED_KEY carries the data alone; the !! calls throw when the data is null, and any
         * other key type throws IllegalStateException.
         */
        fun toEncryptedData(encryptedCardData: EncryptedCardData): DataScheme {
            return when(encryptedCardData.keyType) {
                EncryptedCardData.KeyType.DUKPT -> DataScheme.KeyedDataScheme(encryptedCardData.ksnValue, encryptedCardData.encryptedData!!)
                EncryptedCardData.KeyType.DYNAMIC_KEY -> DataScheme.KeyedDataScheme(encryptedCardData.deviceKey, encryptedCardData.encryptedData)
                EncryptedCardData.KeyType.FIXED_KEY -> DataScheme.EncryptedDataScheme(encryptedCardData.encryptedData!!)
                else -> throw IllegalStateException("Invalid encrypted data type")
            }
        }

        private fun toTerminalInfo(device: Device): TerminalCapabilities {
            return TerminalCapabilities(readerType = device.model)
        }

        /**
         * Unlisted models throw PaymentException, and the message includes the model.
         */
        fun ReaderModel.toReaderModel(): ReaderType {
            return when (this) {
                ReaderModel.GardazoQposBt -> ReaderType.QposBt
                ReaderModel.GardazoQposMini -> ReaderType.QposMini
                ReaderModel.GardazoQposCute -> ReaderType.QposCute
                ReaderModel.GardazoAlbeLor -> ReaderType.AlbeLor
                ReaderModel.MoreFunSmartPos, ReaderModel.SelderixSmartPos -> ReaderType.SelderixSmartPos
                ReaderModel.Phone -> ReaderType.Phone
                else -> throw PaymentException("Unsupported reader model: $this")
            }
        }

        /**
         * Nfc gives a Chip source with contactless true, Chip gives a Chip source with contactless
         * false, and Swipe gives MagneticStripe with contactless false.
         */
        private fun toEntryMode(cardData: CardData): EntryMode {
            val cardDataSource = when (cardData.mode) {
                ReadMode.Nfc, ReadMode.Chip-> GwEntryMode.CardDataSource.Chip
                ReadMode.Swipe -> GwEntryMode.CardDataSource.MagneticStripe
            }
            return EntryMode(cardDataSource, contactless = cardData.mode == ReadMode.Nfc)
        }

        /**
         * The card data item always comes first, and a PINBLOCK item is appended only when pinData
         * is non-null, so the list holds one or two entries.
         */
        private fun toTlvList(cardData: CardData): List<SensitiveDataItem> {
            val tlvList = mutableListOf(
                SensitiveDataItem(
                    label = GwSensitiveDataItem.SensitiveDataLabel.CARD_DATA,
                    scheme = toEncryptedData(cardData.trackData)
                )
            )
            cardData.pinData?.let {
                tlvList.add(
                    SensitiveDataItem(
                        label = GwSensitiveDataItem.SensitiveDataLabel.PINBLOCK,
                        scheme = toEncryptedData(it)
                    )
                )
            }
            // Returns a read-only copy rather than the mutable list.
            return tlvList.toList()
        }

        /**
         * The reader info is turned into a Device once, and toContext reuses that device for both
         * the interface choice and the terminal capabilities.
         */
        fun fromTransaction(
            transactionData: ReaderRequest,
            readerInfo: ReaderInfo,
            transactionCard: CardData
            ): GwTransaction =
            GwTransaction(
                json = transactionData.transaction.json,
                gwBillingInfo = toBillingInfo(transactionData.total),
                gwContext = toContext(transactionCard, toReaderInfo(readerInfo)),
                gwCardInfo = toCardInfo(transactionCard),
                gwEntryMode = toEntryMode(transactionCard),
                date = DateFormatter.format(transactionData.date, DateTimeZone.UTC)
            )
    }
}
