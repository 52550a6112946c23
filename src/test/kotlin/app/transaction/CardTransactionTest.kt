/*
 * Drives CardTransactionImpl through card sales under Robolectric, with a scripted Reader in place
 * of hardware and the GatewayStandIn answering the API calls that the Koin-built service generator
 * sends to its baseUrl. Each test builds a transaction with transaction() and walks its state
 * machine through awaitState, which idles the main looper until the wanted TransactionState
 * appears. At each state the test acts on it by providing the device, then the read config, then
 * the confirmation. CardReader records each reader call made through answer and every online
 * response it is handed, so tests can assert call order and the gateway's verdict.
 */
package app.transaction

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.card.CardBrand2
import app.cardkey.EncryptedCardData
import app.chain.DefaultCardReaderViewModelFactory
import app.config4.ConfigProvider
import app.device2.ConnectionStrength
import app.device2.Device
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv2.CvmResult
import app.emv2.EmvAppData
import app.emv2.EmvApplication
import app.factory.TransactionFactory
import app.factory.TransactionFactoryImpl
import app.logging.LogContextFactory
import app.logging.Logger
import app.network.AuthToken
import app.network.ServiceGenerator
import app.payment.model.PaymentResponseData
import app.payment.model.TransactionTotal
import app.payments.errors.AbortException
import app.payments.transaction.Reader
import app.payments.transaction.ReaderStatus
import app.payments.transaction.TransactionRequest
import app.reader.info.ReaderInfo
import app.reader.info.ReaderModel
import app.reader2.ReaderService
import app.scanner.ScannerService
import app.state.EnablementState
import app.state.ReaderState
import app.state3.SequenceSource
import app.transaction2.CardTransactionConfirmation
import app.transaction2.ReadConfig
import app.transaction2.TransactionResult
import app.transaction4.TransactionState
import com.google.gson.JsonObject
import com.ixvaza.payments.transaction.core.koinDI.ServiceGeneratorModule
import com.ixvaza.reader.model.card.CardData
import configurablereader.ReaderSession
import configuration.ApiConfiguration
import configuration.SdkVersionProvider
import configuration.VersionInfo
import connection.warmup.NoOpConnectionWarmUp
import emv.result.ApprovedPendingResultFactory
import emv.tlv.TlvElement
import app.gateway.GatewayTransactionDataHandler
import gateway.standin.GatewayStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import money.Currency
import money.Money
import operation.Operation
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.transaction.TransactionAmount
import payment.transaction.TransactionData
import payments.gateway.repository.GatewayRepositoryApi
import pos.reader.CardInsertionStatus
import reader.config.ConfigurableReader
import reader.error.ReaderError
import readmode.ReadMode
import sdk.payment.TransactionType
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.math.BigDecimal

/** A sale through the engine's steps, a reader that presents the card and the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class CardTransactionTest {
    /**
     * JUnit creates a new test class instance per test method, so each test gets its own standIn,
     * and record lookups see only that test's sales.
     */
    private val standIn = GatewayStandIn()

    @After
    fun close() = standIn.close()

    /**
     * Taken once and used for both reader states that startWaitingCard builds, so the
     * online-result state and the following CardState carry the same version.
     */
    private val version = SequenceSource().next()
    private val info = ReaderInfo(serial = "S1", firmware = "1", hardwareVersion = "1", model = ReaderModel.SelderixSmartPos)
    /**
     * The same device is the reader's session and what saleUpToConfirmation provides to
     * DeviceRequiredState, so the engine sees one device throughout.
     */
    private val device = NormalDevice(DeviceId("SMART-POS"), "POS", DeviceType.SmartPos, ConnectionStrength(1))

    private class App(override val app: String, override val appName: String?) : EmvApplication {
        override fun toKey() = app
    }

    /**
     * Length counts bytes at two hex digits each, so "4111111111111111" gives 8.
     */
    private fun tlv(tag: String, hex: String) = object : TlvElement {
        override val tag = tag
        override val value = hex
        override val length = hex.length / 2
    }

    /**
     * The expiry string is both the card's expiry field and the start of tag 5F24, with "31"
     * appended, so "4912" yields "491231". Tests pass "4912" where they expect approval and "2001"
     * where they expect an online decline.
     */
    private fun card(expiry: String) = CardData.ChipCardData(
        ReadMode.Chip, "411111******1111", expiry, "HOLDER", "201", CardBrand2.VISA,
        EncryptedCardData("7ACB9F", "FFFF9876543210E00001"), null,
        EmvAppData(App("A0000000031010", "VISA"), listOf(tlv("5A", "4111111111111111"), tlv("5F24", "${expiry}31"))),
        CvmResult.NO_CVM,
    )

    /**
     * Default first status; the connection test assigns it later to make a detected reader become
     * connected.
     */
    private val connected = ReaderStatus.ReaderConnected.ReaderConnectedPrimary(device, info)

    /** The reader: in [firstStatus] (connected at once by default); it presents [card] and takes the online result. */
    private inner class CardReader(private val card: CardData, firstStatus: ReaderStatus = connected) : Reader {
        // Call names in the order the engine made them; the first test asserts the exact sequence.
        val calls = mutableListOf<String>()
        // One entry per online result passed back through the OnlineResultState callback.
        val responses = mutableListOf<ServerResponse>()
        override val status = MutableLiveData(firstStatus)
        override val session: Device = device
        // Returns LiveData that already holds op, so each reader step completes as soon as the
        // engine observes it.
        private fun <T> answer(call: String, op: Operation<ReaderError, T>): LiveData<Operation<ReaderError, T>> {
            calls += call
            return MutableLiveData(op)
        }
        override fun connect() = answer<EnablementState>("connect", Operation.Success(EnablementState.NoOp))
        override fun disconnect() = answer("disconnect", Operation.Success(Unit))
        override fun prepareForProcessing(readerConfiguration: TerminalConfig) = answer("prepare", Operation.Success(Unit))
        // Stays Loading and never yields a state.
        override fun nfcTryAgain() = answer<ReaderState>("nfcTryAgain", Operation.Loading())
        // Reports the card as read and waiting for the online result; the callback records the
        // gateway's response and moves the reader to CardState with the same version and card.
        override fun startWaitingCard(transactionRequest: TransactionRequest) = answer<ReaderState>("startWaitingCard",
            Operation.Success(ReaderState.OnlineResultState(version, card, DateTime.now()) { response ->
                responses += response
                MutableLiveData(Operation.Success(ReaderState.VersionedReaderState.CardState(version, card)))
            }))
        override fun resetToIdle() = answer("resetToIdle", Operation.Success(Unit))
    }

    /**
     * Disabled, no-op logger shared by the reader service, the transaction and the warm-up.
     */
    private val logs = LogContextFactory(object : Logger {
        override val isEnabled = false
        override fun log(level: Int, tag: String, message: String) {}
    })

    /**
     * Builds a fresh transaction with its own Koin application whose API module targets
     * standIn.baseUrl, so several transactions in one test all reach the same standIn.
     */
    private fun transaction(reader: Reader): CardTransactionImpl {
        val koin = koinApplication {
            modules(
                ServiceGeneratorModule.createApiModule(false, ApiConfiguration.ApiConfigurationBuilder().build(standIn.baseUrl)),
                module { single<SdkVersionProvider> { VersionInfo("19.1.10-txSDK") } },
            )
        }.koin
        // The same config is wrapped with the test reader in the ConfigurableReader that the
        // session returns; the arguments passed to createReaderSession are not used.
        val config = TerminalConfig.Builder().setCountryCode("152").build()
        // The session hands out the test's reader instead of asking the reader service for one.
        val factory = object : TransactionFactory by TransactionFactoryImpl() {
            override fun createReaderSession(readersService: ReaderService, device: Device, readerConfiguration: TerminalConfig) =
                object : ReaderSession {
                    override fun results(): LiveData<Operation<app.state2.DeviceError, ConfigurableReader>> = MutableLiveData(Operation.Success(ConfigurableReader(reader, config)))
                }
        }
        // Devices and scan data throw, so any path that asks the scanner for them fails the test;
        // the decision callback always answers false.
        val readers = ReaderService.ReaderServiceBuilder().build(object : ScannerService {
            override val devices get() = throw UnsupportedOperationException()
            override fun getScanData(device: Device) = throw UnsupportedOperationException()
            override fun scan(duration: Long) {}
            override fun stop() {}
        }, { _, decide -> decide(false) }, logs)
        // The empty observer keeps the state LiveData active without a lifecycle owner, so any
        // LiveData chain behind it keeps updating.
        return CardTransactionImpl(
            TransactionData(TransactionType.Sale), readers,
            DefaultCardReaderViewModelFactory(GatewayRepositoryApi(koin.get<ServiceGenerator>()), GatewayTransactionDataHandler(), CoroutineScope(Dispatchers.IO)),
            koin.get<ConfigProvider>(), logs, factory, NoOpConnectionWarmUp(logs), ApprovedPendingResultFactory(),
        ).also { it.state.observeForever {} }
    }

    /** Runs the main looper until the transaction's state satisfies [done] (the gateway answers on its own threads). */
    private fun CardTransactionImpl.awaitState(done: (TransactionState?) -> Boolean): TransactionState? {
        // At most 500 rounds of idle plus a 10 ms sleep, about five seconds, then it returns
        // whatever state holds; callers' casts fail if it isn't the wanted one.
        repeat(500) {
            // Runs work posted to the main thread, including LiveData values posted from other
            // threads.
            shadowOf(Looper.getMainLooper()).idle()
            if (done(state.value)) return state.value
            Thread.sleep(10)
        }
        return state.value
    }

    /**
     * Used for both the 2500 total and the zero TransactionAmount.Total in the read config.
     */
    private val pesos = Currency("152", "$", Currency.Exponent.ZERO)

    /**
     * When brand is given it is nested under paymentMethod.cardInfo.brand, which the last test
     * uses to send a brand that differs from the card's VISA.
     */
    private fun confirmation(ref: String, brand: String? = null) = CardTransactionConfirmation(JsonObject().apply {
        addProperty("applicationKey", "app-key")
        addProperty("refNumber", ref)
        addProperty("terminalId", "T1")
        addProperty("timeZone", "-03:00")
        if (brand != null) add("paymentMethod", JsonObject().apply { add("cardInfo", JsonObject().apply { addProperty("brand", brand) }) })
    }, AuthToken("token", AuthToken.TokenType.Bearer))

    /**
     * Provides the device, then a chip-only ReadConfig with any insertion status, runs
     * afterReadConfig, waits for SaleState and confirms it. It returns without waiting for the
     * outcome, so each caller awaits its own end state.
     */
    private fun saleUpToConfirmation(tx: CardTransactionImpl, ref: String, brand: String? = null, afterReadConfig: () -> Unit = {}): TransactionState.CardDataTransactionState.SaleState {
        (tx.awaitState { it is TransactionState.DeviceRequiredState } as TransactionState.DeviceRequiredState).provideDevice(device)
        (tx.awaitState { it is TransactionState.ReadConfigRequiredState } as TransactionState.ReadConfigRequiredState).provideReadConfig(
            ReadConfig(30000, setOf(ReadMode.Chip), CardInsertionStatus.Any,
                TransactionTotal(Money(BigDecimal("2500"), pesos), TransactionAmount.Total(Money(BigDecimal.ZERO, pesos)), null))
        )
        // Runs after the engine has the read config but before SaleState; the connection test
        // flips the reader to connected here.
        afterReadConfig()
        val sale = tx.awaitState { it is TransactionState.CardDataTransactionState.SaleState } as TransactionState.CardDataTransactionState.SaleState
        // ref becomes refNumber in the payload, the key the first test later passes to
        // standIn.record.
        sale.confirm(confirmation(ref, brand))
        return sale
    }

    @Test
    fun aSaleGoesFromDeviceToApprovalAndADeclineEndsInAnError() {
        val reader = CardReader(card("4912"))
        val tx = transaction(reader)
        saleUpToConfirmation(tx, "S1")
        // The cast fails the test if approval ends in any CardBoundState other than
        // PaymentCardState.
        val approved = tx.awaitState { it is TransactionState.CardBoundState } as TransactionState.CardBoundState.PaymentCardState
        assertEquals(PaymentResponseData("000001"), approved.paymentData)
        assertEquals(GatewayStandIn.Status.Confirmed, standIn.record("S1")!!.status)
        assertTrue(reader.responses.single().approved)
        // Shows that prepare precedes startWaitingCard, that the reader is reset and disconnected
        // after the online result, and that nfcTryAgain is never called.
        assertEquals(listOf("connect", "prepare", "startWaitingCard", "resetToIdle", "disconnect"), reader.calls)

        // A second transaction on the same standIn with another ref, so its record doesn't collide
        // with S1.
        val expired = transaction(CardReader(card("2001")))
        saleUpToConfirmation(expired, "D1")
        val declined = expired.awaitState { it is TransactionState.ErrorState } as TransactionState.ErrorState
        val online = declined.error as TransactionResult.DeclineResult.Declined.DeclinedOnline
        // Checks only that the decline's text contains "54".
        assertTrue("$online", "$online".contains("54"))
    }

    @Test
    fun aReaderStillConnectingWhenTheReadConfigComesIsReadOnceItConnects() {
        // The reader starts as ReaderDetected rather than connected, so the engine must wait for
        // the status to change before reading the card.
        val reader = CardReader(card("4912"), ReaderStatus.ReaderDetected(device))
        val tx = transaction(reader)
        saleUpToConfirmation(tx, "C1") { reader.status.value = connected }
        assertTrue(tx.awaitState { it is TransactionState.CardBoundState } is TransactionState.CardBoundState.PaymentCardState)
    }

    @Test
    fun anAbortBeforeTheCardEndsAbortedAndTheOnlineStepCannotBeAborted() {
        val reader = CardReader(card("4912"))
        val tx = transaction(reader)
        // Abort while the engine waits for a device, before any card is read.
        tx.awaitState { it is TransactionState.DeviceRequiredState }
        tx.abort()
        assertEquals(TransactionResult.Aborted, (tx.awaitState { it is TransactionState.ErrorState } as TransactionState.ErrorState).error)

        val online = transaction(CardReader(card("4912")))
        // Once confirmed the sale is in its online step, where abort must throw AbortException.
        saleUpToConfirmation(online, "S2")
        var refused = false
        try { online.abort() } catch (e: AbortException) { refused = true }
        assertTrue(refused)
    }

    @Test
    fun aConfirmationIsSerializedWithItsPayload() {
        // The nested brand makes the payload carry nested JSON objects; the Java serialization
        // round trip must give back an object equal to the one sent.
        val sent = confirmation("S3", brand = "VISA")
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(sent) } }.toByteArray()
        assertEquals(sent, ObjectInputStream(bytes.inputStream()).readObject())
    }

    @Test
    fun aBrandThatDiffersFromTheCardsIsRecoverableAndTheSaleIsConfirmedAgain() {
        val tx = transaction(CardReader(card("4912")))
        // MASTER differs from the card's VISA brand, which the engine reports as InvalidParameter
        // in a recoverable state.
        saleUpToConfirmation(tx, "R1", brand = "MASTER")
        val recoverable = tx.awaitState { it is TransactionState.RecoverableErrorState } as TransactionState.RecoverableErrorState
        assertTrue("${recoverable.error}", recoverable.error is TransactionResult.InvalidParameter)
        // recover() must lead back to SaleState, where the same ref R1 is confirmed again with the
        // matching brand.
        recoverable.recover()
        (tx.awaitState { it is TransactionState.CardDataTransactionState.SaleState } as TransactionState.CardDataTransactionState.SaleState)
            .confirm(confirmation("R1", brand = "VISA"))
        assertTrue(tx.awaitState { it is TransactionState.CardBoundState } is TransactionState.CardBoundState.PaymentCardState)
    }
}
