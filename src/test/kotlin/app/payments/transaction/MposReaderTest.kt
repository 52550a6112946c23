/*
 * Drives MposReader over a FakeHardware CardReader that answers each call from a map of preset
 * operations and records the call names. Tests can therefore check both the LiveData results and
 * the order of hardware calls. Results and reader.status are read by observing and then idling the
 * Robolectric main looper. A test connects and prepares first, then sets answers for the next
 * hardware steps before calling into the reader. The swipe PIN decider reads pinForSwipe at call
 * time, so a test can change the decision between reads.
 */
package app.payments.transaction

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.card.CardBrand2
import app.cardkey.EncryptedCardData
import app.device2.ConnectionInterface
import app.device2.ConnectionStrength
import app.device2.DeviceId
import app.device2.DeviceType
import app.device2.NormalDevice
import app.device2.ScanData
import app.emv.config.TerminalConfig
import app.emv.response.ServerResponse
import app.emv.response.ServerTlvResponse
import app.emv2.CvmResult
import app.emv2.EmvApplication
import app.logging.LogContextFactory
import app.logging.Logger
import app.reader.info.ReaderInfo
import app.reader.info.ReaderModel
import app.state.EnablementState
import app.state.ReaderState
import com.ixvaza.reader.model.card.CardData
import com.ixvaza.reader.model.card.ReadCardResult
import hardware.CardReader
import money.Currency
import money.Money
import operation.Operation
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import readmode.ReadMode
import reader.error.ReaderError
import reader.error.ReaderErrorType
import sdk.payment.TransactionType
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class MposReaderTest {

    /**
     * Answers each call with the operation set for it (success by default) and records the calls.
     */
    private class FakeHardware(var info: ReaderInfo) : CardReader {
        /**
         * Call names in order, with the argument appended where tests match on it, such as the
         * application id or the token.
         */
        val calls = mutableListOf<String>()
        /**
         * Preset answers by call name; a missing entry means success with the call's default.
         * Values of any type are stored, and answer casts them unchecked to the type the caller
         * expects.
         */
        val answers = mutableMapOf<String, Operation<ReaderError, *>>()

        @Suppress("UNCHECKED_CAST")
        private fun <T> answer(call: String, default: T): LiveData<Operation<ReaderError, T>> {
            // Recorded before the answer is looked up, so a call counts even when it ends in
            // error.
            calls += call
            // Each call returns a new MutableLiveData already holding its value.
            return MutableLiveData((answers[call] ?: Operation.Success(default)) as Operation<ReaderError, T>)
        }

        /**
         * Card-read calls default to EmptyChipResult unless a test sets an answer.
         */
        private fun none(call: String) = answer<ReadCardResult>(call, ReadCardResult.Emv.ChipResult.EmptyChipResult)

        override fun connectToDevice(scanData: ScanData) = answer("connect", Unit)
        override fun getInfo() = answer("getInfo", info)
        override fun disconnect() = answer("disconnect", Unit)
        override fun prepareForProcessing(readerConfiguration: TerminalConfig) = answer("prepare", Unit)
        override fun startReaderTransaction(request: TransactionRequest) = none("startTransaction")
        override fun startChipEmv() = none("startChipEmv")
        override fun continueEmvProcessWithApp(emvApp: EmvApplication) = none("selectApp ${emvApp.app}")
        override fun continueChipProcessWithOnlineResult(data: ServerTlvResponse) = none("chipOnline")
        override fun continueNfcProcessWithOnlineResult(data: ServerTlvResponse) = answer("nfcOnline", Unit)
        override fun stopWaitingForCard() = answer("stopWaiting", Unit)
        override fun stopEmv() = answer("stopEmv", Unit)
        override fun updateEnablementToken(token: String) = answer("token $token", Unit)
        override fun requestSwipePin(swipeResult: ReadCardResult.SwipeCardRead) = none("swipePin")
        override fun terminate() = none("terminate")
        override fun tryAgain() = none("tryAgain")
    }

    /**
     * A minimal EmvApplication, so tests can list applications and match selectApp calls by id.
     */
    private data class App(override val app: String, override val appName: String?) : EmvApplication

    private val device = NormalDevice(DeviceId("00:11"), "MPOS-1", DeviceType.Qpos, ConnectionStrength(1))
    private val info = ReaderInfo(serial = "S1", firmware = "3.2.0", hardwareVersion = "1.1.0", model = ReaderModel.GardazoQposBt)
    private val hardware = FakeHardware(info)
    private var pinForSwipe = false
    /**
     * The decider answers its callback with pinForSwipe, read at each call, so setting the field
     * changes later reads.
     */
    private val reader = MposReader(
        ScanData(device, ConnectionInterface.BluetoothConnection("00:11")),
        hardware,
        { _, decision -> decision(pinForSwipe) },
        LogContextFactory(object : Logger {
            override val isEnabled = false
            override fun log(level: Int, tag: String, message: String) {}
        }),
    )
    private val config = TerminalConfig.Builder().setCountryCode("152").build()
    private val now = DateTime(2024, 5, 1, 12, 0)
    private val chipCard = CardData.ChipCardData(
        ReadMode.Chip, "476173******0119", "2812", "ANA", "201", CardBrand2.VISA,
        EncryptedCardData("track"), null, null, CvmResult.NO_CVM
    )
    private val swipeCard = CardData.SwipeCardData("476173******0119", "2812", "ANA", "101", EncryptedCardData("track", "ksn"), null, false)
    /**
     * Used as the host's approval; ServerResponse.offlineDeclined() below is the declining
     * counterpart.
     */
    private val approved = ServerResponse(ServerTlvResponse("8A023030", "8A023030"), true)

    private fun request(type: TransactionType = TransactionType.Sale) = TransactionRequest.Builder()
        .enableChip().enableSwipe().enableNfc()
        .setAmount(Money(BigDecimal("1500"), Currency("152", "$", Currency.Exponent.ZERO)))
        .setTransactionType(type)
        .build()

    /** The operation the LiveData ends with, after the main looper has run. */
    private fun <T> LiveData<Operation<ReaderError, T>>.outcome(): Operation<ReaderError, T>? {
        var last: Operation<ReaderError, T>? = null
        // Keeps only the latest value delivered, so a Loading followed by a result yields the
        // result.
        observeForever { last = it }
        // Runs queued main-looper work so chained reader steps have finished before the value is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return last
    }

    /**
     * Anything but a Success outcome makes the cast throw and fails the test.
     */
    private fun <T> LiveData<Operation<ReaderError, T>>.success(): T = (outcome() as Operation.Success).getValue()

    /**
     * Null when the outcome is not an Error, so a success or Loading also fails an errorType
     * comparison.
     */
    private fun <T> LiveData<Operation<ReaderError, T>>.errorType(): ReaderErrorType? = (outcome() as? Operation.Error)?.error?.type

    private fun status(): ReaderStatus? {
        // Idles first so the status reflects every queued update.
        shadowOf(Looper.getMainLooper()).idle()
        return reader.status.value
    }

    private fun readyForCard() {
        // info does not require a token, so connect ends in NoOp with no token step.
        assertEquals(EnablementState.NoOp, reader.connect().success())
        reader.prepareForProcessing(config).success()
    }

    @Test
    fun connectReadsTheReaderAndEndsConnectedOrDisconnected() {
        // Preparing before any connect fails with ConnectionError.
        assertEquals(ReaderErrorType.ConnectionError, reader.prepareForProcessing(config).errorType())

        hardware.answers["connect"] = Operation.Error<ReaderError, Unit>(ReaderError(ReaderErrorType.ConnectionError))
        assertEquals(ReaderErrorType.ConnectionError, reader.connect().errorType())
        // A failed connect leaves the reader idle.
        assertEquals(ReaderStatus.ReaderIdle, status())

        hardware.answers.remove("connect")
        readyForCard()
        // The failed connect still counts as a call; getInfo follows only the successful one, then
        // prepare.
        assertEquals(listOf("connect", "connect", "getInfo", "prepare"), hardware.calls)
        assertEquals(ReaderStatus.ReaderConnected.ReaderConnectedSecondary(device, info), status())

        reader.disconnect().success()
        assertEquals(ReaderStatus.ReaderIdle, status())
        // After disconnect, a card wait is refused with ConnectionError, as before connecting.
        assertEquals(ReaderErrorType.ConnectionError, reader.startWaitingCard(request()).errorType())
    }

    @Test
    fun aReaderThatAsksForATokenConnectsOnceItIsGiven() {
        // copy changes only the token flag, so the fake's getInfo now reports a reader that needs
        // a token.
        hardware.info = info.copy(isEnablementTokenRequired = true)

        // Connect stops at WithEnablementToken instead of NoOp, and only continueWithToken
        // completes it.
        val enablement = reader.connect().success()

        assertTrue(enablement is EnablementState.WithEnablementToken)
        (enablement as EnablementState.WithEnablementToken).continueWithToken("T0K3N").success()
        assertEquals("token T0K3N", hardware.calls.last())
        // The status carries hardware.info, the copy with the token flag set.
        assertEquals(ReaderStatus.ReaderConnected.ReaderConnectedPrimary(device, hardware.info), status())

        hardware.answers["token BAD"] = Operation.Error<ReaderError, Unit>(ReaderError(ReaderErrorType.Other))
        val second = MposReader(ScanData(device, ConnectionInterface.UnspecifiedConnection), hardware, { _, d -> d(false) },
            LogContextFactory(object : Logger {
                override val isEnabled = false
                override fun log(level: Int, tag: String, message: String) {}
            }))
        // The hardware's rejection of "BAD" comes back through continueWithToken's own result with
        // the hardware's error type.
        val refused = (second.connect().success() as EnablementState.WithEnablementToken).continueWithToken("BAD")
        assertEquals(ReaderErrorType.Other, refused.errorType())
    }

    @Test
    fun aChipCardGoesOnlineAndTheCardsDecisionEndsTheRead() {
        readyForCard()
        // The chip read yields the card, and the online step answers with a PIN request carrying
        // the same card.
        hardware.answers["startChipEmv"] = Operation.Success<ReaderError, ReadCardResult>(ReadCardResult.Emv.ChipResult.ChipCardRead(chipCard, now))
        hardware.answers["chipOnline"] = Operation.Success<ReaderError, ReadCardResult>(
            ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinCardRequest(chipCard)
        )

        // The read stops at OnlineResultState holding the card; as the call list below shows,
        // startChipEmv follows startTransaction's default result.
        val online = reader.startWaitingCard(request()).success() as ReaderState.OnlineResultState
        assertEquals(chipCard, online.card)
        // While the online result is pending, the status is the Primary variant with mode Chip.
        assertEquals(ReaderStatus.ReaderConnected.ReaderConnectedWithMode.ReaderConnectedWithModePrimary(device, info, ReadMode.Chip), status())

        // Continuing sends chipOnline and ends in CardState with the card; the status then returns
        // to ReaderConnectedPrimary.
        val result = online.continueWithOnlineResult(approved).success()
        assertEquals(chipCard, (result as ReaderState.VersionedReaderState.CardState).card)
        assertEquals(listOf("startTransaction", "startChipEmv", "chipOnline"), hardware.calls.takeLast(3))
        assertEquals(ReaderStatus.ReaderConnected.ReaderConnectedPrimary(device, info), status())

        // The card approves what the host declined.
        val again = reader.startWaitingCard(request()).success() as ReaderState.OnlineResultState
        // The chipOnline answer is still the PIN request set above, now met with an offline
        // decline.
        assertEquals(
            ReaderErrorType.ApprovedByReaderButDeclinedOnline,
            again.continueWithOnlineResult(ServerResponse.offlineDeclined()).errorType()
        )
        // A chip decline comes back as the reader's result.
        hardware.answers["chipOnline"] = Operation.Success<ReaderError, ReadCardResult>(
            ReadCardResult.Emv.ChipResult.ChipPinRequest.ChipPinEntered(EncryptedCardData("tags"))
        )
        // With ChipPinEntered as the card's answer, the declined continuation succeeds and carries
        // the encrypted data as its result.
        val declined = (reader.startWaitingCard(request()).success() as ReaderState.OnlineResultState)
            .continueWithOnlineResult(ServerResponse.offlineDeclined()).success()
        assertEquals(EncryptedCardData("tags"), (declined as ReaderState.VersionedReaderState.ReaderResultState).result)
    }

    @Test
    fun aCardWithSeveralApplicationsWaitsForTheChosenOne() {
        readyForCard()
        // Only the second application has an answer set, keyed by its id in the call name.
        val apps = listOf(App("A0000000031010", "VISA CREDITO"), App("A0000000032010", "VISA DEBITO"))
        hardware.answers["startChipEmv"] = Operation.Success<ReaderError, ReadCardResult>(ReadCardResult.Emv.ChipResult.ChipAppSelection(apps))
        hardware.answers["selectApp A0000000032010"] =
            Operation.Success<ReaderError, ReadCardResult>(ReadCardResult.Emv.ChipResult.ChipCardRead(chipCard, now))

        // With several applications, the read pauses at EmvAppSelectionState listing all of them.
        val choice = reader.startWaitingCard(request()).success() as ReaderState.EmvAppSelectionState
        assertEquals(apps, choice.availableEmvApps)

        // Choosing the second sends its id to the hardware and continues to the online step.
        assertTrue(choice.selectEmvApp(apps[1]).success() is ReaderState.OnlineResultState)
        assertEquals("selectApp A0000000032010", hardware.calls.last())
        // A selection state can be used once; a second choice is refused with
        // InvalidOperationForCurrentState.
        assertEquals(ReaderErrorType.InvalidOperationForCurrentState, choice.selectEmvApp(apps[0]).errorType())
    }

    @Test
    fun aSwipeAsksForThePinOnlyWhenTheDeciderSaysSo() {
        readyForCard()
        val swipe = ReadCardResult.SwipeCardRead(swipeCard, now)
        // Here the swipe comes straight from startTransaction.
        hardware.answers["startTransaction"] = Operation.Success<ReaderError, ReadCardResult>(swipe)

        val online = reader.startWaitingCard(request()).success() as ReaderState.OnlineResultState
        assertEquals(swipeCard, online.card)
        // pinForSwipe is false, so the decider says no PIN and swipePin is never called.
        assertTrue("swipePin" !in hardware.calls)
        assertEquals(swipeCard, (online.continueWithOnlineResult(approved).success() as ReaderState.VersionedReaderState.CardState).card)

        // The decider now asks for a PIN, so the read goes through swipePin and the online state
        // carries withPin's card.
        pinForSwipe = true
        val withPin = swipe.withPin(EncryptedCardData("pin", "ksn"))
        hardware.answers["swipePin"] = Operation.Success<ReaderError, ReadCardResult>(withPin)
        assertEquals(withPin.card, (reader.startWaitingCard(request()).success() as ReaderState.OnlineResultState).card)
        assertEquals("swipePin", hardware.calls.last())
    }

    @Test
    fun whileWaitingForACardOtherRequestsAreRefusedAndCancelStopsTheWait() {
        readyForCard()
        // Loading keeps the wait open, so the reader stays in ReaderConnectedWithRequest.
        hardware.answers["startTransaction"] = Operation.Loading<ReaderError, ReadCardResult>()
        reader.startWaitingCard(request()).outcome()
        // The status is compared with a newly built request, so this relies on requests with the
        // same settings being equal.
        assertEquals(ReaderStatus.ReaderConnected.ReaderConnectedWithRequest(device, info, request()), status())

        // A second wait while one is open is refused with ReaderBusy.
        assertEquals(ReaderErrorType.ReaderBusy, reader.startWaitingCard(request()).errorType())
        // Resetting during a wait stops it through stopWaiting and returns the reader to
        // ReaderConnectedPrimary.
        reader.resetToIdle().success()
        assertEquals("stopWaiting", hardware.calls.last())
        assertEquals(ReaderStatus.ReaderConnected.ReaderConnectedPrimary(device, info), status())

        // A contactless retry is asked for by the reader and goes back to waiting.
        hardware.answers["startTransaction"] = Operation.Error<ReaderError, ReadCardResult>(ReaderError(ReaderErrorType.NfcTryAgain))
        // NfcTryAgain comes back as the wait's error; nfcTryAgain then calls tryAgain on the
        // hardware, which stays Loading.
        assertEquals(ReaderErrorType.NfcTryAgain, reader.startWaitingCard(request()).errorType())
        hardware.answers["tryAgain"] = Operation.Loading<ReaderError, ReadCardResult>()
        reader.nfcTryAgain().outcome()
        assertEquals("tryAgain", hardware.calls.last())

        // A refund whose wait the reader terminated carries on over contactless.
        hardware.answers["startTransaction"] = Operation.Error<ReaderError, ReadCardResult>(ReaderError(ReaderErrorType.Terminated))
        hardware.answers["terminate"] = Operation.Success<ReaderError, ReadCardResult>(
            ReadCardResult.Emv.NfcResult.NfcCardRead(chipCard, now)
        )
        // Reset after the Loading tryAgain, before the refund's wait starts.
        reader.resetToIdle().success()
        // The Terminated error does not reach the caller: terminate's NfcCardRead result becomes
        // the OnlineResultState.
        assertTrue(reader.startWaitingCard(request(TransactionType.Refund)).success() is ReaderState.OnlineResultState)
        assertEquals("terminate", hardware.calls.last())
    }
}
