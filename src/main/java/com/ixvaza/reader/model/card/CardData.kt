/*
 * Holds what a card read produced, as one of two variants: a magnetic swipe or a chip/contactless
 * read. The base class keeps the shared fields and defines value equality and a string form. Each
 * subclass passes fixed or derived values up to the base and narrows equals with its own fields.
 */
package com.ixvaza.reader.model.card

import app.card.CardBrand2
import app.cardkey.EncryptedCardData
import app.emv2.CvmResult
import app.emv2.EmvAppData
import readmode.ReadMode
import emv.tlv.TlvElement

sealed class CardData(
    val mode: ReadMode,
    val maskedPan: String?,
    val expireDate: String?,
    val cardHolderName: String?,
    val serviceCode: String?,
    val cardBrand: CardBrand2,
    val trackData: EncryptedCardData,
    val pinData: EncryptedCardData?,
    val tlvTags: List<TlvElement>?
) {
    /**
     * Compares every shared field except cardBrand, and hashCode uses the same set, so two reads
     * differing only in brand are equal with the same hash.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CardData) return false

        return (mode == other.mode &&
                maskedPan == other.maskedPan &&
                expireDate == other.expireDate &&
                cardHolderName == other.cardHolderName &&
                serviceCode == other.serviceCode &&
                trackData == other.trackData &&
                pinData == other.pinData &&
                tlvTags == other.tlvTags)
    }

    override fun hashCode(): Int =
        listOf(mode, maskedPan, expireDate, cardHolderName, serviceCode, trackData, pinData, tlvTags).hashCode()

    /**
     * Prints only mode and four plain card fields, leaving trackData, pinData, cardBrand and
     * tlvTags out of the text.
     */
    override fun toString(): String {
        return "${this::class.simpleName}(" + "mode=$mode, " + "maskedPan=$maskedPan, " +
                "expireDate=$expireDate, " + "cardHolderName=$cardHolderName, " +
                "serviceCode=$serviceCode" + ")"
    }

    /**
     * Always passes ReadMode.Swipe, CardBrand2.UNKNOWN and an empty tag list to the base, so only
     * the other fields vary between swipes.
     */
    class SwipeCardData(
        maskedPan: String?,
        expireDate: String?,
        cardHolderName: String?,
        serviceCode: String?,
        trackData: EncryptedCardData,
        pinData: EncryptedCardData?,
        val fallback: Boolean
    ) : CardData(
        ReadMode.Swipe,
        maskedPan,
        expireDate,
        cardHolderName,
        serviceCode,
        CardBrand2.UNKNOWN,
        trackData,
        pinData,
        listOf()
    ) {
        /**
         * Checks the first service-code digit: "201" and "620" give true, "101" gives false, and a
         * null code gives false.
         */
        val hasChip: Boolean =
            serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))

        /**
         * Adds fallback to the base comparison, and keeps the base hashCode, which stays
         * consistent because this only makes fewer objects equal.
         */
        override fun equals(other: Any?) =
            other is SwipeCardData && fallback == other.fallback && super.equals(other)
    }

    /**
     * Mode is supplied by the caller, and the base tlvTags come from tlvs, so they are null
     * whenever tlvs is null.
     */
    class ChipCardData(
        mode: ReadMode,
        maskedPan: String?,
        expireDate: String?,
        cardHolderName: String?,
        serviceCode: String?,
        cardBrand: CardBrand2,
        trackData: EncryptedCardData,
        pinData: EncryptedCardData?,
        val tlvs: EmvAppData?,
        val cvmResult: CvmResult,
    ) : CardData(
        mode,
        maskedPan,
        expireDate,
        cardHolderName,
        serviceCode,
        cardBrand,
        trackData,
        pinData,
        tlvs?.tlvTags
    ) {
        /**
         * Adds tlvs to the comparison, while cvmResult is not compared.
         */
        override fun equals(other: Any?) =
            other is ChipCardData && tlvs == other.tlvs && super.equals(other)

        /**
         * Returns a new instance with the tags added through tlvs.withAddedTags. When tlvs is null
         * the copy keeps null tlvs and the new tags are not stored.
         */
        fun withTlvTags(newTlvTags: List<TlvElement>) = ChipCardData(
            mode,
            maskedPan,
            expireDate,
            cardHolderName,
            serviceCode,
            cardBrand,
            trackData,
            pinData,
            tlvs?.withAddedTags(newTlvTags),
            cvmResult
        )
    }
}
