/*
 * Drives QposAdapter with a listener built by java.lang.reflect.Proxy that records every callback
 * name with its arguments, while Presented supplies the paired reader and the card it reads.
 * Callbacks are posted through the main-looper Handler, so each test calls the adapter and then
 * uses received() to drain the looper and take the new events in order. The helpers build on each
 * other: present sets the device and card, connect inits and connects, chipReadGoingOnline walks
 * insert, EMV start, time and server check, and answerOnline sends the host answer and the final
 * confirmation. The adapter holds one listener until finish.
 */
package app.pos.listener

import android.os.Handler
import android.os.Looper
import app.error2.AlreadyConnectedException
import app.logging.LogContextFactory
import app.logging.Logger
import app.reader.pos.PinTextStore
import app.reader.pos.PosDevice
import com.gardazo.xpos.QPOSService
import gardazo.result.GardazoEmvResultData
import gardazo.result.GardazoEmvTransactionResult
import gardazo.result.GardazoInfoData
import gardazo.result.GardazoReadMode
import gardazo.result.GardazoSwipeResult
import gardazo.result.GardazoTransactionType
import money.Currency
import money.Money
import money.format.MoneyFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Presented
import java.lang.reflect.Proxy
import java.math.BigDecimal
import java.util.Locale

/** QposAdapter against the QPOS reader stand-in: what the reader reports reaches the listener as device-neutral data. */
@RunWith(RobolectricTestRunner::class)
class QposAdapterTest {
    /**
     * The only address presented as a reader; connecting to any other address reports
     * onNoQposDetected instead of onConnected.
     */
    private val address = "00:11:22:AA:BB:CC"
    private val events = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Calls declared by Any, such as toString, are answered without being recorded, so events
     * holds only PosDevice.Listener callbacks.
     */
    private val listener = Proxy.newProxyInstance(
        PosDevice.Listener::class.java.classLoader, arrayOf(PosDevice.Listener::class.java)
    ) { _, method, args ->
        if (method.declaringClass == Any::class.java) "listener" else {
            // Methods without parameters get null args from the proxy; orEmpty turns that into an
            // empty list, so such events compare as name to emptyList().
            events += method.name to args.orEmpty().toList()
            null
        }
    } as PosDevice.Listener

    /**
     * Logging is disabled and results are delivered through a main-looper Handler, which is why
     * every check has to idle that looper first.
     */
    private val adapter = QposAdapter(
        QposServiceAdapter(QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH), RuntimeEnvironment.getApplication()),
        object : PinTextStore { override val displayName = "PIN" },
        LogContextFactory(object : Logger {
            override val isEnabled = false
            override fun log(level: Int, tag: String, message: String) {}
        }),
        MoneyFormatter(Locale.US),
        Handler(Looper.getMainLooper()),
    )
    /**
     * ISO 4217 numeric code 152 with a zero exponent, so BigDecimal("15000") is 15000 whole units
     * with no minor digits.
     */
    private val clp = Currency("152", "$", Currency.Exponent.ZERO)

    private fun present(vararg card: Pair<String, String>) {
        Presented.devices = listOf(listOf("MPOS-1", address))
        // Map plus gives the right-hand pairs priority, so present("kind" to "chip") keeps the
        // default pan, expiry, name and service code and only adds kind.
        Presented.card = mapOf("pan" to "4761739001010119", "expiry" to "2512", "name" to "TEST CARD", "servicecode" to "201") + card
    }

    /** The events the reader sent since the last call, in order. */
    private fun received(): List<Pair<String, List<Any?>>> {
        // Runs everything posted so far, so callbacks queued by the adapter are in events before
        // the copy is taken.
        shadowOf(Looper.getMainLooper()).idle()
        // Copy first, then clear, so the next call sees only events that arrive after this one.
        return events.toList().also { events.clear() }
    }

    private fun connect() {
        adapter.init(listener)
        adapter.connectBluetoothDevice(address)
        assertEquals(listOf("onConnected"), received().map { it.first })
    }

    /** A chip read up to the online request, the reader asking for time and server as it goes. */
    private fun chipReadGoingOnline(): List<Pair<String, List<Any?>>> {
        connect()
        // The amount has to be set before waitForCard; without it the reader's request for the
        // amount fails, as aTradeStartedWithoutAmountFailsWhenTheReaderAsksForIt shows.
        adapter.setAmount(Money(BigDecimal("15000"), clp), GardazoTransactionType.Goods)
        adapter.waitForCard(GardazoReadMode.Insert, 30)
        assertEquals(listOf("onChipInserted"), received().map { it.first })
        adapter.startEmv()
        assertEquals(listOf("onRequestTime"), received().map { it.first })
        // A 14-digit time string is the answer to onRequestTime; only after it does the reader ask
        // whether the server is connected.
        adapter.sendTime("20250102030405")
        assertEquals(listOf("onEmvRequestIsServerConnected"), received().map { it.first })
        adapter.setEmvServerConnected(true)
        // What follows the server check depends on the card: onPinInput then onEmvResult with a
        // PIN, only onEmvResult without one.
        return received()
    }

    /** The host's answer and the final confirmation: the reader's last word. */
    private fun answerOnline(tlv: String): Pair<String, List<Any?>> {
        adapter.sendOnlineResult(tlv)
        assertEquals(listOf("onEmvRequestFinalConfirm"), received().map { it.first })
        adapter.setEmvFinalConfirm(true)
        // single() fails the test unless exactly one event, the final result, follows the
        // confirmation.
        return received().single()
    }

    @Test
    fun connectsReadsIdAndInfoAndTakesOneListenerAtATime() {
        present()
        adapter.init(listener)
        // An address that is not presented produces onNoQposDetected and leaves the adapter ready
        // for a second connect with the right address.
        adapter.connectBluetoothDevice("00:00:00:00:00:01")
        assertEquals(listOf("onNoQposDetected"), received().map { it.first })
        adapter.connectBluetoothDevice(address)
        assertEquals(listOf("onConnected"), received().map { it.first })
        adapter.getPosId()
        adapter.getPosInfo()
        assertEquals(
            listOf(
                "onIdResult" to listOf("001122AABBCC"),
                "onInfoResult" to listOf(GardazoInfoData("3.2.0", "1.1.0", "4.1.0", false, 100, null)),
            ),
            received()
        )

        // A second init while a listener is held throws AlreadyConnectedException; finish releases
        // it, so the following init succeeds.
        assertThrows(AlreadyConnectedException::class.java) { adapter.init(listener) }
        adapter.finish()
        adapter.init(listener)
    }

    @Test
    fun chipReadWithPinGoesOnlineAndTheApprovalCarriesTheCryptogram() {
        present("kind" to "chip", "pin" to "1234", "apps" to "A0000000031010:VISA CREDIT")
        val online = chipReadGoingOnline()
        assertEquals(listOf("onPinInput", "onEmvResult"), online.map { it.first })
        val data = online[1].second[0] as GardazoEmvResultData

        // Chip data masks the PAN with F and keeps the first six and last four digits, while a
        // swipe masks with asterisks (see aSwipeGivesItsFieldsInPlace).
        assertEquals("476173FFFFFF0119", data.cardNumber)
        assertEquals("TEST CARD", data.cardHolderName)
        // The chip path pads the three-digit service code "201" to "0201" and extends the
        // four-digit expiry "2512" to six digits, "251231".
        assertEquals("0201", data.serviceCode)
        assertEquals("251231", data.expireDate)
        assertEquals("A0000000031010", data.aid)
        assertEquals("VISA CREDIT", data.appLabel)
        assertEquals("420300", data.cvmResult)
        assertNotNull(data.qposPinData?.pinBlock)
        // The PIN block KSN is 20 characters long, the same length the swipe test expects of
        // trackKsn.
        assertEquals(20, data.qposPinData?.pinBlockKsn?.length)
        // trackKsn and track also appear in tlvList under tags C0 and C2; the tags are matched
        // ignoring case.
        assertEquals(data.trackKsn, data.tlvList.single { it.tag.equals("C0", true) }.value)
        assertEquals(data.track, data.tlvList.single { it.tag.equals("C2", true) }.value)

        val (name, args) = answerOnline("8A023030")
        assertEquals("onEmvTransactionFinalResult", name)
        assertEquals(GardazoEmvTransactionResult.Approved, args[0])
        // An approval carries exactly one TLV element, tag 9f26, compared in lower case.
        assertEquals(listOf("9f26"), (args[1] as List<*>).map { (it as emv.tlv.TlvElement).tag.lowercase() })
    }

    @Test
    fun aDeclineAnsweredByTheReaderComesWithoutTags() {
        present("kind" to "chip", "apps" to "A0000000041010:MASTERCARD")
        val online = chipReadGoingOnline()
        assertEquals(listOf("onEmvResult"), online.map { it.first })
        // A card presented without "pin" goes straight to onEmvResult, and its result has no PIN
        // data.
        assertNull((online[0].second[0] as GardazoEmvResultData).qposPinData)

        // A decline arrives as Declined with null in place of the tag list.
        assertEquals("onEmvTransactionFinalResult" to listOf(GardazoEmvTransactionResult.Declined, null), answerOnline("8A023035"))
    }

    @Test
    fun aTradeStartedWithoutAmountFailsWhenTheReaderAsksForIt() {
        present("kind" to "chip")
        connect()
        adapter.waitForCard(GardazoReadMode.Insert, 30)
        // The failure is thrown while received() idles the looper, that is, when the reader's
        // request for the amount is handled.
        assertThrows(RuntimeException::class.java) { received() }
    }

    @Test
    fun aSwipeGivesItsFieldsInPlace() {
        present("kind" to "swipe")
        connect()
        adapter.setAmount(Money(BigDecimal("15000"), clp), GardazoTransactionType.Goods)
        adapter.waitForCard(GardazoReadMode.Swipe, 30)

        // A swipe goes straight to a single onSwipeResult, with no EMV steps.
        val swipe = received().single().let { (name, args) -> assertEquals("onSwipeResult", name); args[0] as GardazoSwipeResult }
        // Unlike the chip path, the swipe keeps the service code and expiry exactly as presented
        // and masks the PAN with asterisks.
        assertEquals("476173******0119", swipe.cardNumber)
        assertEquals("TEST CARD", swipe.cardHolderName)
        assertEquals("201", swipe.serviceCode)
        assertEquals("2512", swipe.expireDate)
        assertEquals(20, swipe.trackKsn?.length)
        // Track 1 (with the name) is longer than track 2.
        assertEquals(true, swipe.encTrackData1!!.length > swipe.encTrackData2!!.length)
    }
}
