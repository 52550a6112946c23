/*
 * Runs the reader steps (device choice, connect, enablement token, configuration, card wait, EMV
 * application choice and the final result) against FakeReader, which answers each request with a
 * preset Operation wrapped in MutableLiveData and records the name of every request. The steps
 * publish LiveData, and last() observes it and idles the main looper so the latest value can be
 * read synchronously. Tests change the answers on the shared reader before building or re-reading
 * a step, then check both the values produced and the order of requests in reader.calls.
 */
package app.reader

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.card.CardBrand2
import app.cardflow.EmvCardStep
import app.cardkey.EncryptedCardData
import app.device2.ConnectionStrength
import app.device2.Device
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.CvmResult
import app.emv2.EmvApplication
import app.enablement.EnablementTokenResult
import app.logging.LogContextFactory
import app.logging.Logger
import app.payment.model.TransactionTotal
import app.payments.transaction.Reader
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.reader.connect.ConnectReaderStepImpl
import app.reader.info.ReaderInfo
import app.reader.info.ReaderModel
import app.reader.state.ReaderStateLiveData
import app.state.EnablementState
import app.state.ReaderState
import app.state3.SequenceSource
import app.transaction2.ReadConfig
import app.transaction4.TransactionState
import com.ixvaza.reader.model.card.CardData
import device.config.DeviceConfigurator
import money.Currency
import money.Money
import operation.Operation
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.transaction.ConfigurableDevice
import payment.transaction.TransactionAmount
import payment.transaction.TransactionData
import pos.reader.CardInsertionStatus
import reader.config.ConfigurableReader
import reader.config.ReaderConfigSource
import reader.error.ReaderError
import reader.error.ReaderErrorType
import readmode.ReadMode
import sdk.payment.TransactionType
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class ReaderStepsTest {

    /** A reader that answers each request with the operation set for it and records the requests. */
    private class FakeReader : Reader {
        /**
         * Request names in call order; tests compare the whole list, so an extra or missing call
         * fails them.
         */
        val calls = mutableListOf<String>()
        /**
         * By default connect succeeds with no enablement, configuration succeeds, and the card
         * wait stays Loading until a test sets cardAnswer.
         */
        var connectAnswer: Operation<ReaderError, EnablementState> = Operation.Success(EnablementState.NoOp)
        var prepareAnswer: Operation<ReaderError, Unit> = Operation.Success(Unit)
        var cardAnswer: Operation<ReaderError, ReaderState> = Operation.Loading()
        var lastRequest: TransactionRequest? = null

        private fun <T> answer(call: String, op: Operation<ReaderError, T>): LiveData<Operation<ReaderError, T>> {
            calls += call
            // The LiveData already holds the answer, so an observer gets it as soon as it
            // subscribes.
            return MutableLiveData(op)
        }

        override val status: LiveData<ReaderStatus> = MutableLiveData(ReaderStatus.ReaderIdle)
        override val session: Device = NormalDevice(DeviceId("SMART-POS"), "POS", DeviceType.SmartPos, ConnectionStrength(1))
        override fun connect() = answer("connect", connectAnswer)
        override fun disconnect() = answer("disconnect", Operation.Success(Unit))
        override fun prepareForProcessing(readerConfiguration: TerminalConfig) = answer("prepare", prepareAnswer)
        override fun nfcTryAgain() = answer<ReaderState>("nfcTryAgain", Operation.Loading())
        override fun startWaitingCard(transactionRequest: TransactionRequest): LiveData<Operation<ReaderError, ReaderState>> {
            // Kept so tests can check the amount, timeout, type and read modes the step asked for.
            lastRequest = transactionRequest
            return answer("startWaitingCard", cardAnswer)
        }
        /**
         * resetToIdle always answers with a ReaderBusy error; the result step still goes on to
         * disconnect (see the last test).
         */
        override fun resetToIdle() = answer("resetToIdle", Operation.Error<ReaderError, Unit>(ReaderError(ReaderErrorType.ReaderBusy)))
    }

    private data class App(override val app: String, override val appName: String?) : EmvApplication

    private val logs = LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    })
    private val reader = FakeReader()
    private val config = TerminalConfig.Builder().setCountryCode("152").build()
    private val configurableReader = ConfigurableReader(reader, config)
    /**
     * One sequence value is passed as the version to every step and state in these tests.
     */
    private val version = SequenceSource().next()
    private val info = ReaderInfo(serial = "S1", firmware = "1", hardwareVersion = "1", model = ReaderModel.SelderixSmartPos)
    private val pesos = Currency("152", "$", Currency.Exponent.ZERO)
    /**
     * A 30000 timeout, chip and NFC reads, any insertion status, and a total of 2500 pesos; the
     * card step turns these into the request fields checked in
     * theCardStepWaitsWithTheReadConfigAndEndsOnTheOnlineState.
     */
    private val readConfig = ReadConfig(
        30000, setOf(ReadMode.Chip, ReadMode.Nfc), CardInsertionStatus.Any,
        TransactionTotal(Money(BigDecimal("2500"), pesos), TransactionAmount.Total(Money(BigDecimal("0"), pesos)), null)
    )
    private val card = CardData.ChipCardData(
        ReadMode.Chip, "476173******0119", "2812", "ANA", "201", CardBrand2.VISA, EncryptedCardData("t"), null, null, CvmResult.PIN
    )

    /**
     * The observer is never removed and keeps only the latest value; the result is null if nothing
     * was published by the time the looper is idle.
     */
    private fun <T> LiveData<T>.last(): T? {
        var last: T? = null
        observeForever { last = it }
        shadowOf(Looper.getMainLooper()).idle()
        return last
    }

    /**
     * The cast throws if the latest value is Loading or an error, which fails the test at that
     * point.
     */
    private fun <E, T> LiveData<Operation<E, T>>.success(): T = (last() as Operation.Success).getValue()

    private fun <E, T> LiveData<Operation<E, T>>.error(): E = (last() as Operation.Error).error

    @Test
    fun theDeviceChosenOnTheRequiredStateIsHandedOnAndConnected() {
        val configurator = DeviceConfigurator({ false }, version, logs)
        val chosen = configurator.alerts
        // No device has been provided yet, so alerts holds nothing.
        assertNull(chosen.last())

        val device = NormalDevice(DeviceId("00:11"), "MPOS-1", DeviceType.Qpos, ConnectionStrength(2))
        // content publishes the state that asks for a device; providing one emits the device
        // paired with its configuration on alerts.
        configurator.content.last()!!.provideDevice(device, config)
        assertEquals(ConfigurableDevice(device, config), chosen.last())

        // With the default NoOp enablement, connecting yields the same ConfigurableReader it was
        // given.
        val connected = ConnectReaderStepImpl(configurableReader).connect().success()
        assertSame(configurableReader, connected.configResult())
        assertEquals(EnablementState.NoOp, connected.enablementState())
    }

    @Test
    fun anEnablementTokenIsAskedForAndARefusalDisconnects() {
        var given: String? = null
        val withToken = EnablementState.WithEnablementToken { token -> given = token; MutableLiveData(Operation.Success(Unit)) }
        val step = RequireEnablementTokenReaderStep({ false }, version, connectreader.ConnectConfigurableReader(configurableReader, withToken), logs)

        val connected = step.connectState
        // With WithEnablementToken, the connection waits in Loading until a token result is
        // provided.
        assertTrue(connected.last() is Operation.Loading)
        // The token reaches the state's callback, captured in given, and the connection then
        // succeeds with the same reader.
        step.getResults().last()!!.provideEnablementToken(EnablementTokenResult.Token("T0K3N"))
        assertSame(configurableReader, connected.success())
        assertEquals("T0K3N", given)

        val refused = step.connectState
        step.getResults().last()!!.provideEnablementToken(EnablementTokenResult.Rejected("no token"))
        // A rejection becomes an EnablementTokenNotGiven error carrying the rejection text, and
        // the reader is disconnected.
        assertEquals(ReaderError(ReaderErrorType.EnablementTokenNotGiven, "no token"), refused.error())
        assertEquals("disconnect", reader.calls.last())

        // With NoOp no token is asked for and connectState succeeds directly.
        val noOp = RequireEnablementTokenReaderStep({ false }, version, connectreader.ConnectConfigurableReader(configurableReader, EnablementState.NoOp), logs)
        assertSame(configurableReader, noOp.connectState.success())
    }

    @Test
    fun configuringTheReaderDisconnectsOnlyOnAnInvalidConfiguration() {
        assertSame(configurableReader, ReaderConfigSource(configurableReader).results.success())

        reader.prepareAnswer = Operation.Error(ReaderError(ReaderErrorType.ConfigurationInvalid))
        assertEquals(ReaderErrorType.ConfigurationInvalid, ReaderConfigSource(configurableReader).results.error().readerError.type)
        // The first "prepare" comes from the successful source above, the second from the invalid
        // one, which alone adds "disconnect".
        assertEquals(listOf("prepare", "prepare", "disconnect"), reader.calls)

        reader.prepareAnswer = Operation.Error(ReaderError(ReaderErrorType.Timeout))
        assertEquals(ReaderErrorType.Timeout, ReaderConfigSource(configurableReader).results.error().readerError.type)
        // A timeout is reported without disconnecting: the last request is still "prepare".
        assertEquals("prepare", reader.calls.last())
    }

    @Test
    fun theCardStepWaitsWithTheReadConfigAndEndsOnTheOnlineState() {
        // The continuation of the online state stays Loading; the test only needs the state
        // itself.
        val online = ReaderState.OnlineResultState(version, card, DateTime(0)) { MutableLiveData(Operation.Loading()) }
        reader.cardAnswer = Operation.Success(online)
        val step = EmvCardStep({ false }, version, configurableReader, info, readConfig, TransactionData(TransactionType.Refund), logs)

        val result = step.cardFlow.success()
        assertSame(online, result.readerResult)
        val request = reader.lastRequest!!
        assertEquals(Money(BigDecimal("2500"), pesos), request.amount)
        // The Int timeout from ReadConfig arrives in the request as 30000L.
        assertEquals(30000L, request.timeout)
        assertEquals(TransactionType.Refund, request.transactionType)
        // Only the read modes in ReadConfig are supported: NFC yes, swipe no.
        assertTrue(request.supportsReadMode(ReadMode.Nfc) && !request.supportsReadMode(ReadMode.Swipe))

        reader.cardAnswer = Operation.Error(ReaderError(ReaderErrorType.Timeout))
        // Reading cardFlow again after changing cardAnswer gives the reader's timeout as the
        // step's error.
        assertEquals(ReaderErrorType.Timeout, step.cardFlow.error().readerError.type)
    }

    @Test
    fun aCardWithSeveralApplicationsPublishesTheChoiceAndGoesOnWithTheChosenOne() {
        val apps = listOf(App("A0000000031010", "CREDITO"), App("A0000000032010", "DEBITO"))
        var selected: EmvApplication? = null
        val online = ReaderState.OnlineResultState(version, card, DateTime(0)) { MutableLiveData(Operation.Loading()) }
        reader.cardAnswer = Operation.Success(ReaderState.EmvAppSelectionState(version, apps) { app ->
            selected = app
            MutableLiveData(Operation.Success(online))
        })
        val step = EmvCardStep({ false }, version, configurableReader, info, readConfig, TransactionData(TransactionType.Sale), logs)

        val flow = step.cardFlow
        // While the choice is pending the flow holds nothing or Loading.
        assertTrue(flow.last() == null || flow.last() is Operation.Loading)
        // The choice is published on state as SelectEmvAppState listing the card's applications.
        val choice = step.state.last() as TransactionState.SelectEmvAppState
        assertEquals(apps, choice.availableEmvApps)

        // The chosen application is passed to the reader's callback, whose online state then
        // completes the flow.
        choice.selectEmvApp(apps[1])
        assertEquals(apps[1], selected)
        assertSame(online, flow.success().readerResult)
    }

    @Test
    fun theResultStepLeavesTheReaderBeforeHandingOutItsValue() {
        val value = ReaderStateLiveData("approved", reader).toLiveData().last()

        assertEquals("approved", value)
        // The reader is reset and disconnected, in that order, before the value is delivered, even
        // though resetToIdle answers with an error.
        assertEquals(listOf("resetToIdle", "disconnect"), reader.calls)
    }
}
