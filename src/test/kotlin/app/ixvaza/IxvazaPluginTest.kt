/*
 * Runs the Flutter plugin inside MainActivity's engine under Robolectric and talks to it as the
 * Dart side would. It sends method calls on one channel, gets replies as two-item lists whose
 * second item is the value or error code, and collects events on the EVENT_CHANNELS. A
 * GatewayStandIn answers the payment host's requests. Presented.devices and Presented.card decide
 * which readers a scan finds and which card they read. Most tests go through init, scan, a start
 * call, setDevice and setDeviceConfig, then wait for transaction events and confirm through the
 * gateway. Each test builds its own activity, engine and gateway.
 */
package app.ixvaza

import android.bluetooth.BluetoothAdapter
import com.dalraria.fudo_mobile_app_v3.MainActivity
import gateway.standin.GatewayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.DartSide
import start.EVENT_CHANNELS
import standin.Presented
import java.io.File
import java.time.Duration

/** The plugin as Flutter drives it: MainActivity's engine, the Dart side's calls and events. */
@RunWith(RobolectricTestRunner::class)
class IxvazaPluginTest {
    private val channel = "com.dalraria.fudo.ixvaza"
    private val gateway = GatewayStandIn(0)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The listeners are attached before any call, so events sent during init or the first start
     * are recorded in dart.events.
     */
    private val dart = DartSide(activity.flutterEngine!!.dartExecutor).also { dart -> EVENT_CHANNELS.forEach { dart.listen(it) } }

    /**
     * Chile and CLP pass init; the init test shows peru giving InvalidCountry and USD giving
     * InvalidCurrency.
     */
    private fun config(country: String = "chile", currency: String = "CLP") = mapOf(
        "smartPos" to mapOf("country" to country, "randomKeyboard" to false, "keyboardSound" to false),
        "qPos" to true,
        "albeLor" to true,
        "currency" to currency,
        "binCvmMap" to mapOf("4" to "10000"),
        "endpoint" to gateway.baseUrl,
        "applicationKey" to "app-key"
    )

    private fun call(method: String, arguments: Any? = null) = dart.call(channel, method, arguments)

    /**
     * On an error reply the second item is the error code, such as TransactionNotInProgress.
     */
    private fun errorCode(method: String, arguments: Any? = null) = call(method, arguments)!![1]

    /** The devices of the scanner channel's latest event, as text. */
    private fun lastScan() = DartSide.describe(dart.events.last { it.first == "$channel.scanner" }.second)

    /** clearInit leaves a scan's timer running: the scan is stopped first, so it doesn't fire in a later test. */
    @After
    fun close() {
        call("stopScan")
        call("clearInit")
        gateway.close()
        Presented.card = emptyMap()
        Presented.devices = emptyList()
    }

    @Test
    fun scanReportsTheReadersInReachAndBluetoothOff() {
        // Each pair is a presented device's name and address; HEADSET is not a reader and must not
        // appear in the results.
        Presented.devices = listOf(listOf("MPOS-Q1", "00:11:22:33:44:55"), listOf("SR-A1", "66:77:88:99:AA:BB"), listOf("HEADSET", "CC:DD:EE:FF:00:11"))
        call("init", config())
        // scan replies at once; the devices it finds arrive later as scanner events.
        assertEquals(listOf("success", null), call("scan"))
        assertTrue(dart.waitFor("$channel.scanner", "\"SR-A1\""))
        val found = lastScan()
        // A SmartPos entry appears too, though no presented device has that type.
        assertTrue(found.contains("\"MPOS-Q1\"") && found.contains("SmartPos") && !found.contains("HEADSET"))
        call("stopScan")

        // With the adapter off, the scanner channel reports BlueToothIsOff.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF)
        call("scan")
        assertTrue(dart.waitFor("$channel.scanner", "error BlueToothIsOff"))
    }

    /** init, a scan that finds [reader], a transaction on it, and its read config: the card is read next. */
    private fun startOn(reader: String, start: String = "startSale", id: String = "sale-1", amount: String = "1500") {
        call("init", config())
        call("scan")
        assertTrue(dart.waitFor("$channel.scanner", reader))
        // The regex takes the id that follows the name in the scan JSON, so it depends on name
        // coming right before id.
        val deviceId = Regex("\"name\":\"$reader\",\"id\":\"([^\"]*)\"").find(lastScan())!!.groupValues[1]
        call(start, id)
        assertEquals(listOf("success", null), call("setDevice", deviceId))
        // The transaction stops at ReadConfigRequired until setDeviceConfig gives the timeout,
        // entry types and amounts.
        assertTrue(dart.waitFor("$channel.transaction", "ReadConfigRequired"))
        call("setDeviceConfig", """{"timeoutMillis": 60000, "entryTypes": ["chip", "contactless", "swipe"], "insertionStatus": "any", "itemsAmount": "$amount", "tipsAmount": "0", "taxAmount": "0"}""")
    }

    private fun startSmartPosSale(amount: String = "1500") = startOn("SMART-POS", amount = amount)

    /** The confirm call's JSON string; a refund or cancellation names its sale. */
    private fun confirmation(refNumber: String, parentRefNumber: String? = null, merchantType: String = "endMerchant", cardType: String = "credit") =
        """{"merchant": {"id": "m-1", "name": "Fudo", "fiid": "F1", "logicalNetwork": "LN1"}, "establishment": {"merchantType": "$merchantType", "legalName": "Fudo SpA", "tradeName": "Fudo", "address": {"addressLine1": "Av. Uno 100", "city": "Santiago", "countryCode": "CL", "zipCode": "8320000", "state": "RM"}}, "ticketNumber": "1", "terminalId": "T1", "fallbackEnabled": false, "card": {"brand": "visa", "cardType": "$cardType"}, "timeZone": "-03:00", "authToken": "token-1", "orderId": "order-1", "refNumber": "$refNumber", "installments": 1, "paymentPlan": "NONE", "selectedInstallmentId": "1"""" +
            (parentRefNumber?.let { """, "parentRefNumber": "$it"}""" } ?: "}")

    /** Confirms the card's transaction and waits for its approval: the gateway's authorization code reaches Dart. */
    private fun approve(kind: String, method: String, refNumber: String, parentRefNumber: String? = null) {
        // This first wait allows 90 seconds because it spans the whole card read; the later wait
        // passes no timeout.
        assertTrue(dart.waitFor("$channel.transaction", "ConfirmTransaction.$kind", Duration.ofSeconds(90)))
        assertEquals(listOf("success", null), call(method, confirmation(refNumber, parentRefNumber)))
        assertTrue(dart.waitFor("$channel.transaction", "TransactionRequest.$kind"))
        // The record is looked up by the refNumber sent in the confirmation, and !! fails the test
        // if the gateway never received it.
        val record = gateway.record(refNumber)!!
        assertEquals(GatewayStandIn.Status.Confirmed, record.status)
        assertTrue(dart.events.any { DartSide.describe(it.second).contains("\"authorizationCode\":\"${record.authorizationCode}\"") })
    }

    @Test
    fun aSaleAbortedWhileTheReaderWaitsForTheCardEndsAndANewOneCanStart() {
        Presented.devices = listOf(listOf("SR-A1", "66:77:88:99:AA:BB"))
        startOn("SR-A1")
        // This log line shows the reader polling for a card, so the abort arrives while it waits.
        assertTrue(dart.waitFor("$channel.log", "Calling MPOSService.doPollCard"))
        assertEquals(listOf("success", null), call("abortTransaction"))
        assertTrue(dart.waitFor("$channel.transaction", "Aborted"))
        assertEquals(false, call("isTransactionInProgress")!![1])
        // A new sale is accepted at once, so the abort left no transaction in progress.
        assertEquals(listOf("success", null), call("startSale", "sale-2"))
    }

    @Test
    fun aSmartPosSaleIsApprovedByTheGatewayAndRefunded() {
        Presented.card = mapOf("kind" to "contactless", "pan" to "4111111111111111", "expiry" to "3012", "name" to "ANA/PEREZ")
        startSmartPosSale()
        approve("Sale", "confirmSale", "ref-sale-1")
        // startOn runs init and scan again; a repeated init succeeds, as the init test also shows.
        startOn("SMART-POS", "startRefund", "refund-1")
        // The refund's confirmation names ref-sale-1 as its parent.
        approve("Refund", "confirmRefund", "ref-refund-1", "ref-sale-1")
    }

    @Test
    fun aSaleOverTheLimitIsDeclinedWithTheIssuersCode() {
        Presented.card = mapOf("kind" to "contactless", "pan" to "4111111111111111", "expiry" to "3012", "pin" to "1234", "name" to "ANA/PEREZ")
        startSmartPosSale(amount = "150000")
        assertTrue(dart.waitFor("$channel.transaction", "ConfirmTransaction.Sale", Duration.ofSeconds(90)))
        call("confirmSale", confirmation("ref-sale-1"))
        assertTrue(dart.waitFor("$channel.transaction", "\"processorCode\":\"51"))
        assertEquals(GatewayStandIn.Status.Declined, gateway.record("ref-sale-1")!!.status)
    }

    @Test
    fun anAlbelorSwipeSaleIsAnnulled() {
        Presented.devices = listOf(listOf("SR-A1", "66:77:88:99:AA:BB"))
        Presented.card = mapOf("kind" to "swipe", "pan" to "4111111111111111", "expiry" to "3012", "name" to "ANA/PEREZ", "servicecode" to "101")
        startOn("SR-A1")
        approve("Sale", "confirmSale", "ref-sale-1")
        // The cancellation's confirmation names ref-sale-1, and its events use the kind Cancel.
        startOn("SR-A1", "startCancellation", "cancel-1")
        approve("Cancel", "confirmCancellation", "ref-cancel-1", "ref-sale-1")
    }

    @Test
    fun theChosenEmvAppIsReadAndARejectedSaleEnds() {
        Presented.card = mapOf("kind" to "chip", "pan" to "4111111111111111", "expiry" to "3012", "pin" to "1234", "name" to "ANA/PEREZ", "apps" to "A0000000031010:CREDITO,A0000000032010:DEBITO")
        startSmartPosSale()
        assertTrue(dart.waitFor("$channel.transaction", "SelectEmvApp", Duration.ofSeconds(90)))
        // getEmvApps returns the apps as a JSON string in card order, each with the same name in
        // app and appName.
        assertEquals("""[{"app":"CREDITO","appName":"CREDITO"},{"app":"DEBITO","appName":"DEBITO"}]""", call("getEmvApps")!![1])
        // index is zero-based: 1 picks DEBITO, as the log line below shows.
        assertEquals(listOf("success", null), call("setEmvApp", """{"index": 1}"""))
        assertTrue(dart.waitFor("$channel.log", "EmvApp DEBITO"))
        assertTrue(dart.waitFor("$channel.transaction", "ConfirmTransaction.Sale", Duration.ofSeconds(90)))
        // Each refused confirmation leaves the transaction waiting, so recoverTransaction is still
        // refused for its state and rejectTransaction below still works.
        assertEquals("InvalidEstablishmentType", errorCode("confirmSale", confirmation("ref-sale-1", merchantType = "shop")))
        assertEquals("InvalidCardType", errorCode("confirmSale", confirmation("ref-sale-1", cardType = "prepaid")))
        assertEquals("InvalidTransactionState", errorCode("recoverTransaction"))
        assertEquals(listOf("success", null), call("rejectTransaction"))
        assertTrue(dart.waitFor("$channel.transaction", "TransactionRejected"))
        assertEquals(false, call("isTransactionInProgress")!![1])
    }

    @Test
    fun printingPrintsAndReportsThePrintersFault() {
        call("init", config())
        // The path is relative to the test's working directory.
        val image = File("start/examples/receipt.png").readBytes()
        assertEquals(listOf("success", true), call("print", image))
        Presented.card = mapOf("printer" to "paperended")
        // The printer's paper-ended fault reaches Dart as PrinterNoPaper.
        assertEquals("PrinterNoPaper", errorCode("print", image))
    }

    @Test
    fun initChecksCountryAndCurrencyAndRunsAgainAfterClearInit() {
        assertEquals("InvalidCountry", errorCode("init", config(country = "peru")))
        assertEquals("InvalidCurrency", errorCode("init", config(currency = "USD")))
        assertEquals(listOf("success", null), call("init", config()))
        // A second init without clearInit also succeeds.
        assertEquals(listOf("success", null), call("init", config()))
        assertEquals(listOf("success", null), call("clearInit"))
        // After clearInit, a different currency, MXN, is accepted.
        assertEquals(listOf("success", null), call("init", config(currency = "MXN")))
    }

    @Test
    fun versionsSerialAndNoTransaction() {
        call("init", config())
        // The version map gives the same value under both name and code.
        assertEquals(mapOf("name" to "19.1.10", "code" to "19.1.10"), call("getSDKVersion")!![1])
        assertTrue(call("getSerialNumber")!![1] is String)
        assertEquals(false, call("isTransactionInProgress")!![1])
        assertEquals("TransactionNotInProgress", errorCode("confirmSale", "{}"))
        assertEquals("TransactionNotInProgress", errorCode("getEmvApps"))
        // setDevice is refused for its state when no transaction has started.
        assertEquals("InvalidTransactionState", errorCode("setDevice", "reader"))
    }

    @Test
    fun aTransactionChecksItsStateAndDevice() {
        call("init", config())
        assertEquals(listOf("success", null), call("startSale", "sale-1"))
        // The first state comes with the call's reply
        assertTrue(dart.events.any { DartSide.describe(it.second).contains("\"DeviceRequired\"") })
        assertEquals(true, call("isTransactionInProgress")!![1])
        // Only one transaction at a time: starting a refund during the sale is refused.
        assertEquals("TransactionInProgress", errorCode("startRefund", "refund-1"))
        // setDeviceConfig is refused until a device is set.
        assertEquals("InvalidTransactionState", errorCode("setDeviceConfig", "{}"))
        assertEquals("DeviceNotFound", errorCode("setDevice", "unknown"))
        // clearTransaction ends the sale without an abort or a reject.
        assertEquals(listOf("success", null), call("clearTransaction"))
        assertEquals(false, call("isTransactionInProgress")!![1])
    }
}
