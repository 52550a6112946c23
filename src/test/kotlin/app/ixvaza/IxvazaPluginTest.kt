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
