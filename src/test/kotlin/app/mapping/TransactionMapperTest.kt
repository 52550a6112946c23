/*
 * Checks the mapping functions that convert between the engine's types and the SDK's types. Reader
 * statuses go through mapReaderEvent, SDK read configs through mapTerminalConfig, and decline
 * results through mapTransactionResult. Engine states become SDK states through
 * createDeviceSession with a CompositeDeviceMapper. Answers that SDK-side states send back to the
 * engine are checked only after the Robolectric main looper is idled, so queued work has run by
 * then.
 */
package app.mapping

import android.os.Looper
import app.device.sdk.SdkDeviceId
import app.device2.ConnectionStrength
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.enablement.EnablementTokenResult
import app.errors.StaleVersionError
import app.logging.LogContextFactory
import app.logging.Logger
import app.once.OnceFunction
import app.once.OnceValue
import app.once.StaleVersionException
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import app.state3.SequenceSource
import app.transaction2.TransactionResult as EngineResult
import app.transaction4.TransactionState as EngineState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pos.reader.CardInsertionStatus
import pos.reader.CardReadMode
import pos.reader.ReaderState
import pos.reader.SDKReadConfig
import readmode.ReadMode
import sdk.payment.AmountBreakdown
import sdk.payment.Amounts
import sdk.payment.Money
import sdk.payment.ReaderModel
import sdk.payment.SDKCurrency
import sdk.payment.TransactionResult
import sdk.payment.TransactionState
import sdk.payment.TransactionType
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class TransactionMapperTest {
    private val device = NormalDevice(DeviceId("MPOS-1"), "MPOS-1", DeviceType.Qpos, ConnectionStrength(-40))
    private val info = ReaderInfo(serial = "S1", firmware = "F1", hardwareVersion = "H1", model = app.reader.info.ReaderModel.GardazoQposMini)
    /**
     * isEnabled is false and log discards everything, so mapped states can log without producing
     * output.
     */
    private val logs = LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    })
    /**
     * Exponent ZERO, so the amounts built from it below carry no fractional digits.
     */
    private val clp = SDKCurrency("152", "CLP", "$", SDKCurrency.CurrencyExponent.ZERO)

    @Test
    fun readerStatusesReachTheSdkAsTheReaderStateOfTheSameStep() {
        // Connected-primary with no mode maps to ReaderReady, with the device id wrapped in
        // SdkDeviceId and the reader model mapped onto the SDK's own enum.
        val ready = ReaderStatus.ReaderConnected.ReaderConnectedPrimary(device, info).mapReaderEvent()
        assertTrue(ready is ReaderState.ReaderInfoState.ReaderReady)
        ready as ReaderState.ReaderInfoState
        assertEquals(SdkDeviceId(DeviceId("MPOS-1")), ready.device.id)
        assertEquals(ReaderModel.QposMini, ready.readerInfo.model)
        assertEquals("S1", ready.readerInfo.serial)

        // The secondary variant with a mode maps to CardReadResult and keeps Chip as
        // CardReadMode.Chip.
        val pin = ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModeSecondary(device, info, ReadMode.Chip).mapReaderEvent()
        assertTrue(pin is ReaderState.ReaderInfoState.CardReadState.CardReadResult)
        assertEquals(CardReadMode.Chip, (pin as ReaderState.ReaderInfoState.CardReadState).cardReadMode)

        // The primary variant with a mode maps to CardReadRequest instead.
        val reading = ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary(device, info, ReadMode.Nfc).mapReaderEvent()
        assertTrue(reading is ReaderState.ReaderInfoState.CardReadState.CardReadRequest)

        val request = TransactionRequest.Builder()
            .setAmount(money.Money(BigDecimal(1500), money.Currency("152", "$", money.Currency.Exponent.ZERO)))
            .setTransactionType(TransactionType.Sale)
            .enableNfc().enableChip()
            .build()
        // A status carrying a request becomes a MultiModeReadState whose modes are the ones the
        // request enabled, here Nfc and Chip.
        val waiting = ReaderStatus.ReaderConnected.ReaderConnectedWithRequest(device, info, request).mapReaderEvent()
        assertEquals(setOf(CardReadMode.Nfc, CardReadMode.Chip), (waiting as ReaderState.ReaderInfoState.MultiModeReadState).readCardModes)

        val detected = ReaderStatus.ReaderDetected(device).mapReaderEvent()
        assertEquals("MPOS-1", (detected as ReaderState.DeviceState).device.name)
        // ReaderIdle maps to the shared idle instance, which is why assertSame is used.
        assertSame(ReaderState.IdleState.idle, ReaderStatus.ReaderIdle.mapReaderEvent())
    }

    @Test
    fun readConfigCarriesTimeoutModesInsertionAndTotals() {
        val tip = Money(BigDecimal(100), clp)
        // The timeout becomes a Long, each CardReadMode its ReadMode counterpart, and each SDK
        // Money a money.Money keeping the currency's numeric code and exponent, tip included.
        val config = SDKReadConfig(
            timeoutInMillis = 30000,
            readModes = setOf(CardReadMode.Swipe, CardReadMode.Nfc),
            cardInsertionStatus = CardInsertionStatus.Inserted,
            transactionTotals = Amounts(Money(BigDecimal(1500), clp), AmountBreakdown.TotalAmount(Money(BigDecimal(0), clp)), tip),
        ).mapTerminalConfig()

        assertEquals(30000L, config.timeoutInMills)
        assertEquals(setOf(ReadMode.Swipe, ReadMode.Nfc), config.readModes)
        assertEquals(CardInsertionStatus.Inserted, config.cardInsertionStatus)
        assertEquals(BigDecimal(1500), config.transactionTotal.net.amount)
        assertEquals("152", config.transactionTotal.net.currency.numericCode)
        assertEquals(money.Currency.Exponent.ZERO, config.transactionTotal.net.currency.exponent)
        assertEquals(BigDecimal(100), config.transactionTotal.tip!!.amount)
    }

    @Test
    fun declinesKeepTheirReasonCodesAndMessage() {
        // Every DeclineReason value is checked by name, so an engine reason with no SDK value of
        // the same name makes this loop fail.
        for (reason in EngineResult.DeclineResult.Declined.DeclinedOther.DeclineReason.values()) {
            val declined = EngineResult.DeclineResult.Declined.DeclinedOther(reason, "why").mapTransactionResult()
            declined as TransactionResult.Declined.DeclinedBase.DeclinedOther
            assertEquals(reason.name, declined.reason.name)
            assertEquals("why", declined.message)
        }
        // The three strings stay in order as code, processorCode and message.
        val online = EngineResult.DeclineResult.Declined.DeclinedOnline("51", "05", "funds").mapTransactionResult()
        online as TransactionResult.Declined.DeclinedBase.DeclinedOnline
        assertEquals(listOf("51", "05", "funds"), listOf(online.code, online.processorCode, online.message))
    }

    @Test
    fun engineStatesReachTheSdkWithTheirSdkErrors() {
        val mapper = CompositeDeviceMapper(listOf(SdkDeviceMapper))
        // The engine's StaleVersionException is carried over as the SDK's StaleVersionError, and
        // the result maps to the same TransactionRejected object.
        val error = EngineState.ErrorState(EngineResult.TransactionRejected, StaleVersionException()).createDeviceSession(mapper, logs)
        error as TransactionState.ErrorState
        assertSame(TransactionResult.TransactionRejected, error.error)
        assertTrue(error.exception is StaleVersionError)

        // The SDK cannot give an enablement token: the engine is told no, the SDK that the device is unusable.
        var answer: EnablementTokenResult? = null
        // The callback sits in an OnceFunction with a version from a new source, so it can take
        // one answer while that version is current.
        val tokenState = EngineState.EnablementTokenRequiredState({ false }, OnceFunction(SequenceSource().next()) { it: EnablementTokenResult -> answer = it }, logs)
        val refused = tokenState.createDeviceSession(mapper, logs)
        assertSame(TransactionResult.InvalidDevice, (refused as TransactionState.ErrorState).error)
        // Runs queued main-looper work so the rejection has reached answer before it is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answer is EnablementTokenResult.Rejected)

        // A recoverable error: recovering through the SDK runs the engine's recovery.
        var recovered = 0
        // The recovery is wrapped in an OnceValue, so recovered counts the engine recoveries that
        // actually ran; a single recover must give exactly 1.
        val recoverable = EngineState.RecoverableErrorState({ false }, EngineResult.InvalidParameter("brand"), OnceValue(SequenceSource().next()) { recovered += 1 }, logs)
            .createDeviceSession(mapper, logs) as TransactionState.RecoverableErrorState
        assertEquals("brand", (recoverable.error as TransactionResult.InvalidParameter).message)
        recoverable.recover()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, recovered)
    }
}
