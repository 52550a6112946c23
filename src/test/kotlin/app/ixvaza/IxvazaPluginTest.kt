package app.ixvaza

import com.dalraria.fudo_mobile_app_v3.MainActivity
import gateway.standin.GatewayStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.DartSide
import start.EVENT_CHANNELS
import standin.Presented

/** The plugin as Flutter drives it: MainActivity's engine, the Dart side's calls and events. */
@RunWith(RobolectricTestRunner::class)
class IxvazaPluginTest {
    private val channel = "com.dalraria.fudo.ixvaza"
    private val gateway = GatewayStandIn(0)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!.dartExecutor).also { dart -> EVENT_CHANNELS.forEach { dart.listen(it) } }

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

    private fun errorCode(method: String, arguments: Any? = null) = call(method, arguments)!![1]

    @After
    fun close() {
        call("clearInit")
        gateway.close()
        Presented.card = emptyMap()
        Presented.devices = emptyList()
    }

    @Test
    fun scanReportsTheReadersInReach() {
        Presented.devices = listOf(listOf("MPOS-Q1", "00:11:22:33:44:55"), listOf("SR-A1", "66:77:88:99:AA:BB"), listOf("HEADSET", "CC:DD:EE:FF:00:11"))
        call("init", config())
        assertEquals(listOf("success", null), call("scan"))
        assertTrue(dart.waitFor("$channel.scanner", "\"SR-A1\""))
        val found = DartSide.describe(dart.events.last { it.first == "$channel.scanner" }.second)
        assertTrue(found.contains("\"MPOS-Q1\"") && found.contains("SmartPos") && !found.contains("HEADSET"))
        call("stopScan")
    }

    /** init, a scan that finds the terminal, a sale on it, and its read config: the card is read next. */
    private fun startSmartPosSale() {
        call("init", config())
        call("scan")
        assertTrue(dart.waitFor("$channel.scanner", "SmartPos"))
        val serial = Regex("\"id\":\"([^\"]*)\"").find(DartSide.describe(dart.events.last { it.first == "$channel.scanner" }.second))!!.groupValues[1]
        call("startSale", "sale-1")
        assertEquals(listOf("success", null), call("setDevice", serial))
        assertTrue(dart.waitFor("$channel.transaction", "ReadConfigRequired"))
        call("setDeviceConfig", """{"timeoutMillis": 60000, "entryTypes": ["chip", "contactless", "swipe"], "insertionStatus": "any", "itemsAmount": "1500", "tipsAmount": "0", "taxAmount": "0"}""")
    }

    @Test
    fun anAbortedSaleEndsAndANewOneCanStart() {
        startSmartPosSale()
        assertEquals(listOf("success", null), call("abortTransaction"))
        assertTrue(dart.waitFor("$channel.transaction", "Aborted"))
        assertEquals(false, call("isTransactionInProgress")!![1])
        assertEquals(listOf("success", null), call("startSale", "sale-2"))
    }

    @Test
    fun aSmartPosSaleIsApprovedByTheGatewayAndPrintingReportsItsFault() {
        Presented.card = mapOf("kind" to "contactless", "pan" to "4111111111111111", "expiry" to "3012", "name" to "ANA/PEREZ")
        startSmartPosSale()
        assertTrue(dart.waitFor("$channel.transaction", "ConfirmTransaction.Sale"))
        call("confirmSale", """{"merchant": {"id": "m-1", "name": "Fudo", "fiid": "F1", "logicalNetwork": "LN1"}, "establishment": {"merchantType": "endMerchant", "legalName": "Fudo SpA", "tradeName": "Fudo", "address": {"addressLine1": "Av. Uno 100", "city": "Santiago", "countryCode": "CL", "zipCode": "8320000", "state": "RM"}}, "ticketNumber": "1", "terminalId": "T1", "fallbackEnabled": false, "card": {"brand": "visa", "cardType": "credit"}, "timeZone": "-03:00", "authToken": "token-1", "orderId": "order-1", "refNumber": "ref-sale-1", "installments": 1, "paymentPlan": "NONE", "selectedInstallmentId": "1"}""")
        assertTrue(dart.waitFor("$channel.transaction", "\"authorizationCode\":\"000001\""))
        assertEquals(GatewayStandIn.Status.Confirmed, gateway.record("ref-sale-1")!!.status)

        val image = java.io.File("start/examples/receipt.png").readBytes()
        assertEquals(listOf("success", true), call("print", image))
        Presented.card = mapOf("printer" to "paperended")
        assertEquals("PrinterNoPaper", errorCode("print", image))
    }

    @Test
    fun initChecksCountryAndCurrencyAndRunsAgainAfterClearInit() {
        assertEquals("InvalidCountry", errorCode("init", config(country = "peru")))
        assertEquals("InvalidCurrency", errorCode("init", config(currency = "USD")))
        assertEquals(listOf("success", null), call("init", config()))
        assertEquals(listOf("success", null), call("init", config()))
        assertEquals(listOf("success", null), call("clearInit"))
        assertEquals(listOf("success", null), call("init", config(currency = "MXN")))
    }

    @Test
    fun versionsSerialAndNoTransaction() {
        call("init", config())
        assertEquals(mapOf("name" to "19.1.10", "code" to "19.1.10"), call("getSDKVersion")!![1])
        assertTrue(call("getSerialNumber")!![1] is String)
        assertEquals(false, call("isTransactionInProgress")!![1])
        assertEquals("TransactionNotInProgress", errorCode("confirmSale", "{}"))
        assertEquals("TransactionNotInProgress", errorCode("getEmvApps"))
        assertEquals("InvalidTransactionState", errorCode("setDevice", "reader"))
    }

    @Test
    fun aTransactionChecksItsStateAndDevice() {
        call("init", config())
        assertEquals(listOf("success", null), call("startSale", "sale-1"))
        // The first state comes with the call's reply
        assertTrue(dart.events.any { DartSide.describe(it.second).contains("\"DeviceRequired\"") })
        assertEquals(true, call("isTransactionInProgress")!![1])
        assertEquals("TransactionInProgress", errorCode("startRefund", "refund-1"))
        assertEquals("InvalidTransactionState", errorCode("setDeviceConfig", "{}"))
        assertEquals("DeviceNotFound", errorCode("setDevice", "unknown"))
        assertEquals(listOf("success", null), call("clearTransaction"))
        assertEquals(false, call("isTransactionInProgress")!![1])
    }
}
