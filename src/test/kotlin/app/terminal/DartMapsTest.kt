/*
 * Checks the maps handed to Dart for a scanned device, for each reader connection state and for
 * transaction errors. It builds SDK objects directly and compares the maps produced by
 * DeviceDescriptor, ConnectionState.stateToMap and TransactionErrorCode.toMap. One fixed device
 * and one reader info are shared by every test. deviceMap holds the expected "device" entry, which
 * connected and connecting state maps merge in beside "state".
 */
package app.terminal

import app.config.TransactionConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import pos.reader.CardReadMode
import pos.reader.Device
import pos.reader.DeviceId
import pos.reader.ReaderModel
import pos.reader.ReaderRank
import pos.reader.ReaderState
import pos.reader.ReaderState.ReaderInfoState
import sdk.payment.ReaderInfo
import sdk.payment.TransactionResult
import sdk.payment.TransactionResult.Declined.DeclinedBase.DeclinedOnline
import sdk.payment.TransactionResult.Declined.DeclinedBase.DeclinedOther

/** The maps the plugin sends to Dart on the scanner, device and transaction channels. */
class DartMapsTest {
    /**
     * Ranks compare by their rssi value, and toString gives that number as text, which is why the
     * expected "strength" is "-60".
     */
    private class Rank(private val rssi: Int) : ReaderRank {
        override fun compareTo(other: ReaderRank) = rssi.compareTo((other as Rank).rssi)
        override fun toString() = "$rssi"
    }

    /**
     * toString returns the raw text unchanged, so the expected "rawId" equals the string passed
     * here.
     */
    private class RawId(private val raw: String) : DeviceId {
        override fun toString() = raw
    }

    private val device = object : Device {
        override val id: DeviceId = RawId("00:11:22")
        override val name = "MPOS0042"
        override val type = ReaderModel.Qpos
        override val strength: ReaderRank = Rank(-60)
        override val configuration = TransactionConfig.Builder().build()
    }
    private val info = ReaderInfo(null, "fw1", "SN9", "hw2", sdk.payment.ReaderModel.QposMini, 0.5, true)
    private val deviceMap = mapOf(
        "device" to mapOf("id" to "MPOS0042", "rawId" to "00:11:22", "name" to "MPOS0042", "strength" to "-60", "type" to "Qpos")
    )

    @Test
    fun scannedDeviceKeepsTheCallersIdBesideTheRawId() {
        // The id passed as the second argument becomes "id", while the device's own id appears as
        // "rawId".
        assertEquals(deviceMap["device"], DeviceDescriptor.fromSdkDevice(device, "MPOS0042").toMap())
    }

    @Test
    fun connectedStatesCarryDeviceAndReaderInfo() {
        // ReaderReady maps to ConnectedIdle with the device entry and an "info" map. In that map
        // numbers are turned into text (battery 0.5 becomes "0.5"), while isCharging stays a
        // Boolean and the null first argument stays null.
        assertEquals(
            mapOf("state" to "ConnectedIdle") + deviceMap + mapOf(
                "info" to mapOf(
                    "id" to null, "model" to "QposMini", "serial" to "SN9", "hardwareVersion" to "hw2",
                    "firmware" to "fw1", "batteryPercentage" to "0.5", "isCharging" to true
                )
            ),
            ConnectionState.stateToMap("MPOS0042", ReaderInfoState.ReaderReady(device, info))
        )
        // A card read request reports the processing-card state together with its single read mode
        // by name.
        val card = ConnectionState.stateToMap("MPOS0042", ReaderInfoState.CardReadState.CardReadRequest(device, info, CardReadMode.Nfc))
        assertEquals("ConnectedProcessingCard" to "Nfc", card["state"] to card["readCardMode"])
        val pin = ConnectionState.stateToMap("MPOS0042", ReaderInfoState.CardReadState.CardReadResult(device, info, CardReadMode.Chip))
        assertEquals("ConnectedProcessingPin" to "Chip", pin["state"] to pin["readCardMode"])
        val waiting = ConnectionState.stateToMap(
            "MPOS0042", ReaderInfoState.MultiModeReadState(device, info, linkedSetOf(CardReadMode.Chip, CardReadMode.Nfc))
        )
        // linkedSetOf keeps insertion order, so the modes are expected as a list in the order
        // Chip, Nfc.
        assertEquals("ConnectedWaitingForCard" to listOf("Chip", "Nfc"), waiting["state"] to waiting["readCardModes"])
        assertEquals("ConnectedUpdatingConfiguration", ConnectionState.stateToMap("MPOS0042", ReaderInfoState.ReaderAttached(device, info))["state"])
    }

    @Test
    fun aDeviceWithoutReaderIsConnectingAndNoDeviceIsNotConnected() {
        assertEquals(mapOf("state" to "Connecting") + deviceMap, ConnectionState.stateToMap("MPOS0042", ReaderState.DeviceState(device)))
        // With no id and the idle state, the map holds only the state and no device entry.
        assertEquals(mapOf("state" to "NotConnected"), ConnectionState.stateToMap(null, ReaderState.IdleState.idle))
    }

    @Test
    fun errorsAreNamedByKindAndDeclinesCarryTheirDetails() {
        assertEquals(
            mapOf("error" to "TransactionOnlineDeclined", "code" to "51", "processorCode" to "05", "message" to "Fondos"),
            TransactionErrorCode.toMap(DeclinedOnline("51", "05", "Fondos"))
        )
        // A SeePhone decline is reported as an NFC try-again error that carries only its message.
        assertEquals(
            mapOf("error" to "TransactionNfcTryAgain", "message" to "m"),
            TransactionErrorCode.toMap(DeclinedOther(DeclinedOther.DeclinedReason.SeePhone, "m"))
        )
        assertEquals(mapOf("error" to "TransactionTerminated"), TransactionErrorCode.toMap(TransactionResult.Declined.Terminated))
        // The read error's own text is not part of the map; only the error kind is.
        assertEquals(mapOf("error" to "ReadError"), TransactionErrorCode.toMap(TransactionResult.ReadError.ReadErrorOther("bad read")))
    }
}
