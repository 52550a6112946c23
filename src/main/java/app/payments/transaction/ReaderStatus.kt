/*
 * Describes the card reader's states as a sealed hierarchy: idle, a device detected, or connected
 * as none, primary, secondary, with a card read mode, or with a transaction request. Equality is
 * layered: each leaf first requires the other object to be the same leaf class, then defers
 * upward, where intermediate classes compare their own field and ReaderConnected compares device
 * and reader info.
 */
package app.payments.transaction

import app.device2.Device
import app.reader.info.ReaderInfo
import readmode.ReadMode

sealed class ReaderStatus {
    object ReaderIdle : ReaderStatus()
    /**
     * Two detected states are equal whenever their devices are equal; for NormalDevice that means
     * id, name, type and strength all match.
     */
    class ReaderDetected(val device: Device) : ReaderStatus() {

        override fun equals(other: Any?): Boolean {
            if (other !is ReaderDetected)
                return false

            return device == other.device
        }
    }
    /**
     * Base for every connected state; device and readerInfo are null only in ReaderConnectedNone,
     * since each other subclass takes non-null values.
     */
    sealed class ReaderConnected(val device: Device?, val readerInfo: ReaderInfo?) : ReaderStatus() {

        class ReaderConnectedNone protected constructor() : ReaderConnected(null, null) {
            override fun equals(other: Any?): Boolean {
                if (other !is ReaderConnectedNone)
                    return false

                return super.equals(other)
            }
        }

        class ReaderConnectedPrimary(device: Device, readerInfo: ReaderInfo) : ReaderConnected(device, readerInfo) {
            override fun equals(other: Any?): Boolean {
                if (other !is ReaderConnectedPrimary)
                    return false

                return super.equals(other)
            }
        }
        class ReaderConnectedSecondary(device: Device, readerInfo: ReaderInfo) : ReaderConnected(device, readerInfo) {
            override fun equals(other: Any?): Boolean {
                if (other !is ReaderConnectedSecondary)
                    return false

                return super.equals(other)
            }
        }
        /**
         * Adds the card read mode; its two leaves differ only by class, so a primary and a
         * secondary state with identical fields are still unequal.
         */
        sealed class ReaderConnectedWithMode(device: Device, readerInfo: ReaderInfo, val cardReadMode: ReadMode) : ReaderConnected(device, readerInfo) {
            class ReaderConnectedWithModePrimary(device: Device, readerInfo: ReaderInfo, cardReadMode: ReadMode) : ReaderConnectedWithMode(device, readerInfo, cardReadMode) {
                override fun equals(other: Any?): Boolean {
                    if (other !is ReaderConnectedWithModePrimary)
                        return false

                    return super.equals(other)
                }
            }
            class ReaderConnectedWithModeSecondary(device: Device, readerInfo: ReaderInfo, cardReadMode: ReadMode) : ReaderConnectedWithMode(device, readerInfo, cardReadMode) {
                override fun equals(other: Any?): Boolean {
                    if (other !is ReaderConnectedWithModeSecondary)
                        return false

                    return super.equals(other)
                }
            }

            /**
             * Reached after a leaf's class check: compares device and reader info through
             * ReaderConnected, then the read mode.
             */
            override fun equals(other: Any?): Boolean {
                if (other !is ReaderConnectedWithMode)
                    return false

                return super.equals(other) && cardReadMode == other.cardReadMode
            }
        }
        /**
         * Equality also needs equal transaction requests, and TransactionRequest.equals ignores
         * card insertion status.
         */
        class ReaderConnectedWithRequest(device: Device, readerInfo: ReaderInfo, val transactionRequest: TransactionRequest) : ReaderConnected(device, readerInfo) {
            override fun equals(other: Any?): Boolean {
                if (other !is ReaderConnectedWithRequest)
                    return false

                return super.equals(other) && transactionRequest == other.transactionRequest
            }
        }

        /**
         * Root of the equality chain; a leaf reaching here has already matched the other's class,
         * so only device and readerInfo remain, both possibly null.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is ReaderConnected)
                return false

            return device == other.device && readerInfo == other.readerInfo
        }
    }

}
