/*
 * Runs QposHardwareReaderNormal, built on a QposAdapter over the Bluetooth QPOSService singleton,
 * through connecting, reading info and chip and swipe reads, with the card chosen through
 * Presented. Each reader call returns a LiveData of Operation, and value() runs the main looper
 * until the operation stops loading, then returns its success value. connect must come before any
 * reading. waitFor connects and starts a sale with chip, NFC and swipe enabled. After each test
 * the card is cleared, the reader disconnected and the looper drained.
 */
package com.ixvaza.reader.qpos.hardware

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
import app.pos.listener.QposAdapter
import app.pos.listener.QposServiceAdapter
import app.reader.info.ReaderModel
import app.reader.pos.PinTextStore
import app.syvonor.BinAmountChecker
import app.syvonor.BinTable
import app.time.Clock
import app.transaction.types.TransactionType
import com.gardazo.xpos.QPOSService
import com.ixvaza.reader.model.card.ReadCardResult
import com.ixvaza.reader.model.card.ReadCardResult.Emv.ChipResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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

/** The QPOS reader (QposHardwareReaderNormal on GardazoHardwareReader) against the QPOS reader stand-in. */
@RunWith(RobolectricTestRunner::class)
class QposHardwareReaderTest {
    private val address = "00:11:22:AA:BB:CC"
    private val logs = LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    })
    /**
     * Dispatchers.Unconfined starts coroutines on the calling thread, and the handler posts to the
     * main looper, which value() drives.
     */
    private val reader = QposHardwareReaderNormal(
        QposAdapter(
            QposServiceAdapter(QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH), RuntimeEnvironment.getApplication()),
            object : PinTextStore { override val displayName = "PIN" },
            logs,
            MoneyFormatter(Locale.US),
            Handler(Looper.getMainLooper()),
        ),
        object : Clock { override fun now() = DateTime.now() },
        CoroutineScope(Dispatchers.Unconfined),
        logs,
        BinAmountChecker(BinTable()),
    )

    @After
    fun presentNothing() {
        Presented.card = emptyMap()
        reader.disconnect()
        // Idling the main looper runs the callbacks posted by the disconnect before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connect(vararg card: Pair<String, String>) {
        Presented.devices = listOf(listOf("MPOS-1", address))
        // Map addition lets the given pairs, such as "kind" and "pin", replace or extend the
        // default card.
        Presented.card = mapOf("pan" to "4761739001010119", "expiry" to "2512", "name" to "TEST CARD", "servicecode" to "201") + card
        val device = NormalDevice(DeviceId(address), "MPOS-1", DeviceType.Qpos, ConnectionStrength(1))
        reader.connectToDevice(ScanData(device, ConnectionInterface.BluetoothConnection(address))).value()
    }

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
        // The serial is expected to equal the connected address without its colons.
        assertEquals("001122AABBCC", info.serial)
        assertEquals("3.2.0", info.firmware)
        assertEquals(ReaderModel.GardazoQposCute, info.model)
    }

    @Test
    fun aChipIsReadWithItsPinAndTheApprovalCarriesTheCryptogram() {
        val inserted = waitFor("kind" to "chip", "pin" to "1234", "apps" to "A0000000031010:VISA CREDIT").value()
        // Insertion alone gives an empty chip result; the card is read only by startChipEmv.
        assertEquals(ChipResult.EmptyChipResult, inserted)
        var read = reader.startChipEmv().value()
        // The chip read may come back deferred, and proceed then continues it to the card read.
        if (read is ReadCardResult.Emv.DeferredResult) read = read.proceed().value()
        val card = (read as ChipResult.ChipCardRead).card
        assertEquals("A0000000031010", card.tlvs?.app?.app)
        assertNotNull(card.pinData)

        // The first string is the host answer; as TlvTest shows, an empty first string would
        // classify as unable to go online.
        val approved = reader.continueChipProcessWithOnlineResult(ServerTlvResponse("8A023030", "8A025A33")).value()
        assertEquals(true, approved is ChipResult.ChipPinRequest.ChipPinCardRequest)
    }

    @Test
    fun aSwipeIsReadAndTakesItsPinOnTheReader() {
        val swipe = waitFor("kind" to "swipe", "pin" to "1234").value() as ReadCardResult.SwipeCardRead
        assertEquals("201", swipe.card.serviceCode)
        // A swipe read carries no PIN data until requestSwipePin collects it on the reader.
        assertEquals(null, swipe.card.pinData)
        val withPin = reader.requestSwipePin(swipe).value() as ReadCardResult.SwipeCardRead
        assertNotNull(withPin.card.pinData)
    }
}
