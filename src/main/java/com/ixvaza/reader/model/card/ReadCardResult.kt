/*
 * Models each outcome a card read can report, tagged with the ReadMode it came from. Swipe reads
 * and EMV flows are separate branches. The EMV branch splits into a deferred step that resumes the
 * flow on demand, chip-stage results (no data, application choice, PIN request or entry, finished
 * read) and a contactless read. Several data classes override equals to control whether the read
 * time counts.
 */
package com.ixvaza.reader.model.card

import androidx.lifecycle.LiveData
import app.cardkey.EncryptedCardData
import app.emv2.EmvApplication
import readmode.ReadMode
import operation.Operation
import org.joda.time.DateTime
import reader.error.ReaderError

sealed class ReadCardResult(val mode: ReadMode) {
    data class SwipeCardRead(
        val card: CardData.SwipeCardData,
        val dateTime: DateTime,
    ) : ReadCardResult(ReadMode.Swipe) {
        /**
         * Builds a new swipe card with every field copied except pinData. copy keeps dateTime, and
         * the original result is left unchanged.
         */
        fun withPin(pinData: EncryptedCardData) = copy(
            card = CardData.SwipeCardData(
                card.maskedPan,
                card.expireDate,
                card.cardHolderName,
                card.serviceCode,
                card.trackData,
                pinData,
                card.fallback
            )
        )

        /**
         * Ignores dateTime, so the same card read at two moments compares equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is SwipeCardRead) return false
            return mode == other.mode && card == other.card
        }

        /**
         * Combines the same two values equals uses, keeping hash and equality consistent.
         */
        override fun hashCode(): Int = 31 * mode.hashCode() + card.hashCode()

        /**
         * Leaves out dateTime and relies on the card's own toString, which omits track and PIN
         * data.
         */
        override fun toString() = "${SwipeCardRead::class.simpleName}(card=$card)"
    }

    sealed class Emv(mode: ReadMode) : ReadCardResult(mode) {
        /**
         * Nothing runs at construction. Each proceed() call invokes proceedFn again and returns
         * the LiveData it yields for the next step.
         */
        class DeferredResult(cardReadMode: ReadMode, val proceedFn: () -> LiveData<Operation<ReaderError, ReadCardResult>>) :
            Emv(cardReadMode) {
            fun proceed() = proceedFn()
        }

        sealed class ChipResult : Emv(ReadMode.Chip) {
            object EmptyChipResult : ChipResult()
            /**
             * Equality looks only at mode, which is always Chip here, and apps, matching the
             * generated hashCode.
             */
            data class ChipAppSelection(val apps: List<EmvApplication>) : ChipResult() {
                override fun equals(other: Any?): Boolean {
                    if (other !is ChipAppSelection) return false
                    return mode == other.mode && apps == other.apps
                }
            }

            sealed class ChipPinRequest : ChipResult() {
                data class ChipPinCardRequest(val card: CardData.ChipCardData) : ChipPinRequest() {
                    override fun equals(other: Any?): Boolean {
                        if (other !is ChipPinCardRequest) return false
                        return mode == other.mode && card == other.card
                    }
                }

                /**
                 * pinData defaults to null, so the result can be built without encrypted PIN data.
                 */
                data class ChipPinEntered(val pinData: EncryptedCardData? = null) : ChipPinRequest()
            }

            data class ChipCardRead(
                val card: CardData.ChipCardData,
                val dateTime: DateTime,
            ) : ChipResult() {
                /**
                 * Unlike SwipeCardRead, dateTime takes part in equality here.
                 */
                override fun equals(other: Any?): Boolean {
                    if (other !is ChipCardRead) return false
                    return mode == other.mode && card == other.card && dateTime == other.dateTime
                }
            }
        }

        sealed class NfcResult : Emv(ReadMode.Nfc) {
            data class NfcCardRead(
                val card: CardData.ChipCardData,
                val dateTime: DateTime,
            ) : NfcResult() {
                /**
                 * Copies the card with new pinData, keeping card.mode as it was and keeping
                 * dateTime through copy.
                 */
                fun withPin(pinData: EncryptedCardData) =
                    copy(
                        card = CardData.ChipCardData(
                            card.mode,
                            card.maskedPan,
                            card.expireDate,
                            card.cardHolderName,
                            card.serviceCode,
                            card.cardBrand,
                            card.trackData,
                            pinData,
                            card.tlvs,
                            card.cvmResult
                        )
                    )
            }
        }
    }
}
