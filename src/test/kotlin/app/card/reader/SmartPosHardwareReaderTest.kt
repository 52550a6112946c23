/*
 * Drives a SmartPosHardwareReader under Robolectric from connecting to reading a card, with the
 * card's fields set beforehand in Presented.card. Every test goes through waitFor, which sends one
 * fixed sale request. Each test then follows the steps its entry mode needs: a chip read goes
 * through app choice, a deferred PIN step and an online result, a contactless read finishes at
 * once, and a swipe asks for its PIN afterwards. The reader is a field, so JUnit builds a new one
 * for every test, while Presented.card is shared and is cleared after each.
 */
package app.card.reader

import operation.await
import operation.value
import androidx.lifecycle.LiveData
import app.config2.FileIntegrityCheck
import app.device2.ConnectionInterface
import app.device2.ConnectionStrength
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.device2.ScanData
import app.emv.response.ServerTlvResponse
import app.emv.toBundle
import app.emv2.CvmResult
import app.logging.LogContextFactory
import app.logging.Logger
import app.payments.transaction.CardNumberMasker
import app.payments.transaction.TransactionRequest
import app.resource.ResourceFactory
import app.resource.ResourceSource
import app.syvonor.BinAmountChecker
import app.syvonor.BinTable
import app.time.Clock
import app.transaction.types.TransactionType
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.ReadCardResult.Emv.ChipResult
import com.ixvaza.reader.selderix.configuration.SelderixJsonConfigurationParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import money.Currency
import money.Money
import money.format.MoneyFormatter
import operation.Operation
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pin.dialog.PinCommand
import pin.dialog.PinKeyboardPayload
import pin.dialog.SelderixPinTexts
import pos.reader.CardInsertionStatus
import reader.error.ReaderError
import reader.error.ReaderErrorType
import standin.Presented
import java.math.BigDecimal
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SmartPosHardwareReaderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Logging is off: isEnabled is false and log drops every message.
     */
    private val logs = LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    })
    /**
     * Dispatchers.Unconfined runs the reader's coroutines on the calling thread until they first
     * suspend; the configuration comes from a bundled asset file, and the trailing lambda converts
     * its argument with toBundle.
     */
    private val reader = SmartPosHardwareReader(
        object : Clock {
            override fun now() = DateTime.now()
        },
        SmartPosHardwareReaderConfiguration(
            MoneyFormatter(Locale.US),
            ServiceConnection2(SelderixDeviceServiceConnector(context, logs)),
            CoroutineScope(Dispatchers.Unconfined),
            SelderixJsonConfigurationParser(logs),
            ResourceFactory(context).createAsset("flutter_assets/packages/fudo_ixvaza/assets/selderix_i9100_reader_config_chile_fudo_zero_cvm.json"),
            logs,
            PinCommand.Builder().build(PinKeyboardPayload.Builder().build(SelderixPinTexts("", "", "", "", "", ""))),
            BinAmountChecker(BinTable())
        ),
        object : FileIntegrityCheck {
            override fun store(fileWrapper: ResourceSource) {}
            // verify answers false for every file, and store above keeps nothing to compare
            // against.
            override fun verify(fileWrapper: ResourceSource) = false
        },
        CardNumberMasker()
    ) { it.toBundle() }

    @After
    fun presentNothing() {
        // Presented.card outlives the test instance, so it is emptied here; otherwise the next
        // test would start with this test's card in place.
        Presented.card = emptyMap()
    }

    /** The operation's outcome, once the terminal thread has answered. */
    /** Presents the card, connects and loads the reader configuration; then waits for it. */
    private fun waitFor(vararg card: Pair<String, String>): LiveData<Operation<ReaderError, ReadCardResult>> {
        // The pairs become the presented card's fields; with no pairs the map is empty, and the
        // wait ends in a timeout.
        Presented.card = mapOf(*card)
        val device = NormalDevice(DeviceId("SMART-POS"), "SMART-POS", DeviceType.SmartPos, ConnectionStrength(1))
        reader.connectToDevice(ScanData(device, ConnectionInterface.UnspecifiedConnection)).value()
        reader.getInfo().value()
        // A sale of 1500 in currency "152" with exponent zero, so 1500 whole units, open to chip,
        // contactless and swipe, with a 1000 ms timeout.
        val request = TransactionRequest.Builder()
            .setAmount(Money(BigDecimal("1500"), Currency("152", "$", Currency.Exponent.ZERO)))
            .setTransactionType(TransactionType.Sale)
            .setCardInsertionStatus(CardInsertionStatus.Any)
            .setTimeout(1000)
            .enableChip().enableNfc().enableSwipe()
            .build()
        return reader.startReaderTransaction(request)
    }

    @Test
    fun aChipWithTwoApplicationsIsReadWithTheChosenOneAndItsPin() {
        val inserted = waitFor(
            "kind" to "chip", "pan" to "4111111111111111", "expiry" to "2812", "pin" to "1234", "name" to "DOE/JOHN",
            "apps" to "A0000000031010:VISA CREDITO,A0000000032010:VISA DEBITO"
        ).value()
        // Inserting a chip card yields only EmptyChipResult; the EMV steps run on the separate
        // startChipEmv call.
        assertEquals(ChipResult.EmptyChipResult, inserted)

        // With two applications on the card the reader stops for a choice and lists them in the
        // order of the apps field.
        val apps = (reader.startChipEmv().value() as ChipResult.ChipAppSelection).apps
        assertEquals(listOf("VISA CREDITO", "VISA DEBITO"), apps.map { it.appName })
        // Picking index 1, VISA DEBITO, returns a DeferredResult whose proceed() finishes the
        // read, PIN included.
        val pinRequest = reader.continueEmvProcessWithApp(apps[1]).value() as ReadCardResult.Emv.DeferredResult
        val card = (pinRequest.proceed().value() as ChipResult.ChipCardRead).card
        // The read carries the chosen app's id, A0000000032010, not the id listed first.
        assertEquals("A0000000032010", card.tlvs?.app?.app)
        // The mask keeps the first eight and last four digits: 4111111111111111 becomes
        // 41111111****1111.
        assertEquals("41111111****1111", card.maskedPan)
        assertEquals(CvmResult.PIN, card.cvmResult)
        assertEquals("041225EEEEEEEEEE", card.pinData?.encryptedData)

        val approved = ServerTlvResponse("8A023030" + "8906313233343536", "8A025A33")
        assertTrue(reader.continueChipProcessWithOnlineResult(approved).value() is ChipResult.ChipPinRequest.ChipPinCardRequest)
    }

    @Test
    fun aContactlessCardIsReadWithoutPinAndAWaitWithoutCardEndsInSeconds() {
        val read = waitFor("kind" to "contactless", "pan" to "5413330089020011", "expiry" to "2812", "name" to "DOE/JANE").value()
        val card = (read as ReadCardResult.Emv.NfcResult.NfcCardRead).card
        assertEquals("A0000000041010", card.tlvs?.app?.app)
        // This card map has no pin entry, and the read reports NO_CVM with no PIN data.
        assertEquals(CvmResult.NO_CVM, card.cvmResult)
        assertNull(card.pinData)

        // The request's 1000 ms reach the card wait as one second.
        assertEquals(ReaderError(ReaderErrorType.Timeout), (waitFor().await() as Operation.Error).error)
    }

    @Test
    fun aSwipeKeepsItsTrackFieldsInPlaceAndItsPinBlock() {
        val swipe = waitFor("kind" to "swipe", "pan" to "4111111111111111", "expiry" to "2812", "pin" to "1234", "name" to "DOE/JOHN")
            .value() as ReadCardResult.SwipeCardRead
        // The four fields are compared as one list in this order: masked PAN, expiry, holder name,
        // service code; the 101 is not in the presented map.
        assertEquals(listOf("41111111****1111", "2812", "DOE/JOHN", "101"), swipe.card.run { listOf(maskedPan, expireDate, cardHolderName, serviceCode) })

        // requestSwipePin is a separate call that takes the earlier read and returns a new
        // SwipeCardRead carrying the PIN block.
        val withPin = reader.requestSwipePin(swipe).value() as ReadCardResult.SwipeCardRead
        assertEquals("041225EEEEEEEEEE", withPin.card.pinData?.encryptedData)
        assertTrue(withPin.card.pinData!!.isDukpt)
    }
}
