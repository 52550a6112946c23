/*
 * Closed hierarchy of reader states that compare by content rather than by identity. States tied
 * to a reader carry its device and reader info, and read states add one mode or a set of modes.
 * Each level's equals first requires the exact same subclass and then defers to its parent, so
 * fields are compared level by level. Idle carries no data and keeps identity equality.
 */
package pos.reader

import sdk.payment.ReaderInfo

sealed class ReaderState {
    sealed class ReaderInfoState(val device: Device, val readerInfo: ReaderInfo) : ReaderState() {
        /**
         * Compares device and reader info with ==, so their own equals decide the result;
         * subclasses call this only after checking their own type.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is ReaderInfoState) return false
            return device == other.device && readerInfo == other.readerInfo
        }

        class ReaderAttached(device: Device, readerInfo: ReaderInfo) :
            ReaderInfoState(device, readerInfo) {
            override fun equals(other: Any?): Boolean {
                if (other !is ReaderAttached) return false
                return super.equals(other)
            }
        }

        sealed class CardReadState(
            device: Device,
            readerInfo: ReaderInfo,
            val cardReadMode: CardReadMode
        ) : ReaderInfoState(device, readerInfo) {
            /**
             * Adds the read mode to the comparison: two CardReadRequest values that differ only in
             * Chip versus Nfc are unequal.
             */
            override fun equals(other: Any?): Boolean {
                if (other !is CardReadState) return false
                return super.equals(other) && cardReadMode == other.cardReadMode
            }

            class CardReadRequest(
                device: Device,
                readerInfo: ReaderInfo,
                cardReadMode: CardReadMode
            ) :
                CardReadState(device, readerInfo, cardReadMode) {
                override fun equals(other: Any?): Boolean {
                    // A CardReadResult with identical fields fails this type check, which keeps
                    // requests and results apart.
                    if (other !is CardReadRequest) return false
                    return super.equals(other)
                }
            }

            class CardReadResult(
                device: Device,
                readerInfo: ReaderInfo,
                cardReadMode: CardReadMode
            ) :
                CardReadState(device, readerInfo, cardReadMode) {
                override fun equals(other: Any?): Boolean {
                    if (other !is CardReadResult) return false
                    return super.equals(other)
                }
            }
        }

        class ReaderReady(device: Device, readerInfo: ReaderInfo) :
            ReaderInfoState(device, readerInfo) {
            override fun equals(other: Any?): Boolean {
                if (other !is ReaderReady) return false
                return super.equals(other)
            }
        }

        class MultiModeReadState(
            device: Device,
            readerInfo: ReaderInfo,
            val readCardModes: Set<CardReadMode>
        ) : ReaderInfoState(device, readerInfo) {
            /**
             * Set equality ignores order, so {Chip, Nfc} equals {Nfc, Chip}.
             */
            override fun equals(other: Any?): Boolean {
                if (other !is MultiModeReadState) return false
                return super.equals(other) && readCardModes == other.readCardModes
            }
        }
    }

    class DeviceState(val device: Device) : ReaderState() {
        /**
         * Only the device is compared, since this level holds no reader info.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is DeviceState) return false
            return device == other.device
        }
    }

    class IdleState : ReaderState() {
        companion object {
            /**
             * IdleState has no equals override, so a newly constructed IdleState() is not equal to
             * this shared instance.
             */
            val idle = IdleState()
        }
    }
}
