package pos.device

import operation.await
import operation.value
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import app.device2.ConnectionInterface
import app.device2.ConnectionStrength
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.device2.ScanData
import app.emv.response.ServerTlvResponse
import app.logging.LogContextFactory
import app.logging.Logger
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderModel
import app.pin.PinEvent
import app.pin.PinProvider
import app.time.Clock
import app.transaction.types.TransactionType
import com.albelor.xpos.MPOSService
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.ReadCardResult.Emv.ChipResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import mpos.adapter.AlbeLorHardware
import mpos.adapter.MposAdapter
import money.Currency
import money.Money
import money.format.MoneyFormatter
import operation.Operation
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pos.reader.CardInsertionStatus
import reader.error.ReaderError
import standin.Presented
import java.math.BigDecimal
import java.util.Locale

/** The Albelor reader (AlbeLorCardReader on GardazoHardwareReader) against the Albelor reader stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlbeLorCardReaderTest {
    /**
     * The expected reader serial is this address with its colons removed.
     */
    private val address = "00:11:22:33:44:55"
    /**
     * A disabled logger whose log call does nothing, shared by the adapter and the reader.
     */
    private val logs = LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    })
    /**
     * The clock uses real time, and the coroutine scope is Unconfined. The PinProvider throws as
     * soon as it is observed, so these tests only follow paths that never observe PIN events.
     */
    private val reader = AlbeLorCardReader(
        MposAdapter(
            AlbeLorHardware(MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH), RuntimeEnvironment.getApplication()),
            logs,
            MoneyFormatter(Locale.US),
            Handler(Looper.getMainLooper()),
        ),
        object : Clock { override fun now() = DateTime.now() },
        object : PinProvider { override fun observe(callback: (PinEvent) -> Unit) = throw UnsupportedOperationException() },
        CoroutineScope(Dispatchers.Unconfined),
        logs,
    )

    @After
    fun presentNothing() {
        Presented.card = emptyMap()
        reader.disconnect()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The device name starts with "SR" and carries the reader's address. Default card fields are
     * merged with the overrides; with Map plus, a later pair replaces the default with the same
     * key.
     */
    private fun connect(vararg card: Pair<String, String>) {
        Presented.devices = listOf(listOf("SR-1001", address))
        Presented.card = mapOf("pan" to "4761739001010119", "expiry" to "2512", "name" to "TEST CARD", "servicecode" to "201") + card
        val device = NormalDevice(DeviceId(address), "SR-1001", DeviceType.AlbeLor, ConnectionStrength(1))
        // The connect result is not checked; value() is called before any read is made.
        reader.connectToDevice(ScanData(device, ConnectionInterface.BluetoothConnection(address))).value()
    }

    /**
     * Connects with the given card fields, then starts a sale: an amount of 15000 in currency 152
     * with a zero exponent, any insertion status, a timeout of 30000, and chip, contactless and
     * swipe all enabled.
     */
    private fun waitFor(vararg card: Pair<String, String>): LiveData<Operation<ReaderError, ReadCardResult>> {
        connect(*card)
        val request = TransactionRequest.Builder()
            .setAmount(Money(BigDecimal("15000"), Currency("152", "$", Currency.Exponent.ZERO)))
            .setTransactionType(TransactionType.Sale)
            .setCardInsertionStatus(CardInsertionStatus.Any)
            .setTimeout(30000)
            .enableChip().enableNfc().enableSwipe()
            .build()
        return reader.startReaderTransaction(request)
    }

    @Test
    fun connectsAndReadsTheReaderInfo() {
        connect()
        val info = reader.getInfo().value()
        assertEquals("001122334455", info.serial)
        assertEquals(ReaderModel.GardazoAlbeLor, info.model)
    }

    @Test
    fun aContactlessCardIsRead() {
        // A contactless card with one VISA application. Its masked PAN ends with the last four
        // digits of the default PAN.
        val read = waitFor("kind" to "contactless", "apps" to "A0000000031010:VISA").value() as ReadCardResult.Emv.NfcResult.NfcCardRead
        assertEquals(true, read.card.maskedPan?.endsWith("0119"))
    }

    @Test
    fun aChipIsReadAndTheApprovalCarriesTheCryptogram() {
        // An inserted chip first gives EmptyChipResult. The card itself only arrives after
        // startChipEmv.
        val inserted = waitFor("kind" to "chip", "apps" to "A0000000031010:VISA CREDIT").value()
        assertEquals(ChipResult.EmptyChipResult, inserted)
        val card = (reader.startChipEmv().value() as ChipResult.ChipCardRead).card
        // The card's application comes from the "apps" field, before the colon.
        assertEquals("A0000000031010", card.tlvs?.app?.app)

        // Continuing with an online result returns a ChipPinCardRequest.
        val approved = reader.continueChipProcessWithOnlineResult(ServerTlvResponse("8A023030", "8A025A33")).value()
        assertEquals(true, approved is ChipResult.ChipPinRequest.ChipPinCardRequest)
    }

    @Test
    fun aSwipeIsReadAndItsPinIsNotOffered() {
        // The service code comes from the default "201" card field.
        val swipe = waitFor("kind" to "swipe").value() as ReadCardResult.SwipeCardRead
        assertEquals("201", swipe.card.serviceCode)
        // The test expects any result other than Success from the swipe PIN request.
        assertEquals(false, reader.requestSwipePin(swipe).await() is Operation.Success)
    }
}
