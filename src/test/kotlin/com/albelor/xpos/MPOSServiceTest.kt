/*
 * Drives the Bluetooth MPOSService singleton through connection, reader info, work key loading and
 * tap, chip and swipe sales, with the paired devices and the card chosen beforehand through
 * Presented. Every listener callback is queued as a name and a value, and next takes them off in
 * order, so each test states the exact sequence of callbacks it expects. Each test starts by
 * connecting to the SR-1001 address and waiting for "connected", and ends by disconnecting.
 */
package com.albelor.xpos

import codec.hex.hexToString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Presented
import java.util.Hashtable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The SDK against the Albelor reader stand-in at the far end of the RFCOMM link (start.AlbelorLink).
 */
@RunWith(RobolectricTestRunner::class)
class MPOSServiceTest {
    /**
     * A blocking queue lets next wait up to 30 seconds for a callback instead of failing at once.
     */
    private val events = LinkedBlockingQueue<Pair<String, Any?>>()
    private val service = MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH)

    private val listener = object : MPOSService.MPOSServiceListener {
        override fun onRequestMposConnected() = record("connected")
        override fun onRequestNoMposDetected() = record("none")
        override fun onMposInfoResult(data: Hashtable<String, String>) = record("info", data)
        // Poll results are recorded under their enum name, such as NFC_ONLINE, ICC or MCR, which
        // the tests then wait for.
        override fun onDoPollCardResult(result: MPOSService.DoPollCardResult, data: Hashtable<String, String>?) =
            record(result.name, data)
        override fun onRequestSelectEmvApp(apps: ArrayList<String>) = record("apps", apps)
        override fun onRequestSetPin() = record("pin")
        override fun onRequestGarviTra(tlv: String) = record("online", tlv)
        override fun onRequestTransactionResult(result: MPOSService.TransactionResult) = record(result.name)
        override fun onRequestBatchData(tlv: String) = record("batch", tlv)
        override fun onError(error: MPOSService.Error) = record("error", error)
        override fun onRequestUpdateWorkKeyResult(result: MPOSService.UpdateInformationResult) = record("key", result)
    }

    private fun record(name: String, value: Any? = null) {
        events.put(name to value)
    }

    /** The next event, which must be [name]; its value. */
    private fun next(name: String): Any? {
        // If nothing arrives within 30 seconds the test fails naming the awaited event. Any other
        // event fails the name check, so events cannot be skipped.
        val event = events.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("no $name")
        assertEquals(name, event.first)
        return event.second
    }

    @Before
    fun connect() {
        // connect uses the first entry's address, and the second address is used for the refused
        // connection.
        Presented.devices = listOf(listOf("SR-1001", "00:11:22:33:44:55"), listOf("OTHER", "66:77:88:99:AA:BB"))
        service.initListener(null, listener)
        service.connectBluetoothDevice(false, 1, 1, "00:11:22:33:44:55")
        next("connected")
    }

    @After
    fun disconnect() {
        service.disconnectBT()
    }

    /** BER-TLV (one- or two-byte tags, short lengths) as tag to value. */
    private fun tlv(hex: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var i = 0
        while (i < hex.length) {
            // A first byte whose low five bits are all set starts a two-byte tag. For example 9F
            // and 1F gives 1F, so 9F02 takes four hex digits, while 5A gives 1A and a one-byte
            // tag.
            val tagLength = if (hex.substring(i, i + 2).toInt(16) and 0x1F == 0x1F) 4 else 2
            val tag = hex.substring(i, i + tagLength).uppercase()
            // The length is a single byte counting value bytes, so the value spans twice that many
            // hex digits.
            val length = hex.substring(i + tagLength, i + tagLength + 2).toInt(16)
            i += tagLength + 2
            out[tag] = hex.substring(i, i + 2 * length)
            i += 2 * length
        }
        return out
    }

    @Test
    fun theReaderTellsItsInfoTakesAWorkKeyAndOnlyAnSrDeviceConnects() {
        service.getMposInfo()
        @Suppress("UNCHECKED_CAST")
        val info = next("info") as Hashtable<String, String>
        // Info values arrive as hex text and are decoded, while isCharging arrives as plain text.
        assertEquals("2.5.1", info["firmwareVersion"]!!.hexToString())
        assertEquals("100", info["batteryPercentage"]!!.hexToString())
        assertEquals("false", info["isCharging"])
        service.updateWorkKey("00112233445566778899AABBCCDDEEFF")
        assertEquals(MPOSService.UpdateInformationResult.UPDATE_SUCCESS, next("key"))

        // After disconnecting, the other address is refused and reported as no reader detected.
        service.disconnectBT()
        service.connectBluetoothDevice(false, 1, 1, "66:77:88:99:AA:BB")
        next("none")
    }

    @Test
    fun aTapIsReadWithItsCardDataAndTheTagsAskedAfter() {
        Presented.card = mapOf("kind" to "contactless", "pan" to "4761739001010010", "expiry" to "2712",
            "name" to "DOE/JANE", "servicecode" to "201", "apps" to "A0000000031010:VISA")
        // The amount "1500" is expected back padded to the twelve digits of 9F02, and the currency
        // "032" padded to the four digits of 5F2A.
        service.setAmount("1500", "0", "032", MPOSService.TransactionType.SALE)
        service.setCardTradeMode(MPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD)
        service.doPollCard(30)

        @Suppress("UNCHECKED_CAST")
        val table = next("NFC_ONLINE") as Hashtable<String, String>
        val data = tlv(table["iccData"]!!)
        assertEquals("4761739001010010", data["5A"])
        assertEquals("000000001500", data["9F02"])
        assertEquals("0032", data["5F2A"])
        assertEquals("476173******0010", data["C4"]!!.hexToString())
        assertTrue(data.containsKey("C0") && data.containsKey("C2"))

        // getTlvData takes the wanted tags concatenated in one string, here 5F20 then 9F02, and
        // returns them as TLV under tlvDataList.
        val asked = service.getTlvData(0, "5F209F02")
        assertEquals("DOE/JANE", tlv(asked["tlvDataList"]!!)["5F20"]!!.hexToString())
    }

    @Test
    fun aChipSaleChoosesItsAppTakesThePinGoesOnlineAndIsApproved() {
        Presented.card = mapOf("kind" to "chip", "pan" to "5413330089010434", "expiry" to "2812", "pin" to "1234",
            "name" to "DOE/JOHN", "servicecode" to "201", "apps" to "A0000000041010:MASTERCARD,A0000000043060:MAESTRO")
        service.setAmount("2000", "0", "032", MPOSService.TransactionType.SALE)
        service.setCardTradeMode(MPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD)
        service.doPollCard(30)
        next("ICC")

        service.doEmvApp(MPOSService.EmvOption.START)
        @Suppress("UNCHECKED_CAST")
        val apps = next("apps") as ArrayList<String>
        assertEquals(listOf("MASTERCARD", "MAESTRO"), apps.map { it.hexToString() })
        // Index 1 picks the second app, MAESTRO, whose AID is then expected as 4F in the online
        // data.
        service.selectEmvApp(1)
        next("pin")
        // ISO 9564 format 0 block of 1234 over the PAN
        service.sendPin("041207CFF76FEFBC")
        val online = tlv(next("online") as String)
        assertEquals("A0000000043060", online["4F"])
        // 420300 is the CVM result that CvmResultParser maps to PIN.
        assertEquals("420300", online["9F34"])
        assertTrue(online.containsKey("C7") && online.containsKey("C1"))

        // The host answer holds only tag 8A. After it the reader reports APPROVED and then the
        // batch data, in that order.
        service.sendGarviTraResult("8A023030")
        next("APPROVED")
        val outcome = tlv(next("batch") as String)
        assertEquals("40", outcome["9F27"])
        // A 9F27 of 40 and a 9F26 differing from the online one show that a second cryptogram came
        // with the approval.
        assertNotEquals(online["9F26"], outcome["9F26"])
    }

    @Test
    fun aSwipeGivesTheMaskedPanHolderExpiryAndEncryptedTracks() {
        Presented.card = mapOf("kind" to "swipe", "pan" to "4761739001010010", "expiry" to "2712",
            "name" to "DOE/JANE", "servicecode" to "201")
        service.setCardTradeMode(MPOSService.CardTradeMode.SWIPE_INSERT_CARD)
        service.doPollCard(30)

        @Suppress("UNCHECKED_CAST")
        val table = next("MCR") as Hashtable<String, String>
        assertEquals("476173XXXXXX0010", table["maskedPan"]!!.hexToString())
        assertEquals("DOE/JANE", table["cardHolder"]!!.hexToString())
        assertEquals("2712", table["cardExpiryDate"]!!.hexToString())
        assertEquals("201", table["serviceCode"]!!.hexToString())
        // trackKsn is 20 hex digits, that is ten bytes.
        assertTrue(table["track2"]!!.isNotEmpty() && table["trackKsn"]!!.length == 20)
    }
}
