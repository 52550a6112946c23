package app.network.response

import app.config4.UrlEndpointProvider
import app.convert.getMappedResult
import app.endpoint.EndpointFactory
import app.endpoint.UrlValidator
import app.network.AuthHeaderInterceptor
import app.network.NetworkErrorHandler
import app.network.ServiceGeneratorFactory
import app.network2.InterceptorProvider
import app.remote.RemoteError
import app.serialization.ApiErrorDeserializer
import app.serialization.ApplicationRefSerializer
import app.serialization.AuthorizationResponseDeserializer
import app.serialization.CodeMessageDeserializer
import app.serialization.ReversalSerializer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixvaza.cps.utils.api.GsonAdapterRegistration
import gateway.standin.GatewayStandIn
import kotlinx.coroutines.runBlocking
import network.NetworkResult
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payment.gateway.Confirmation
import payment.gateway.DeferredError
import payment.gateway.GwReversal
import payment.gateway.GwTransactionResponse
import payment.gateway.ProcessError
import payment.gateway.Reversal
import repository.core.IoReason
import repository.core.RepositoryResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/**
 * The gateway client's result layer (call adapter, error handler, the gateway's Gson adapters)
 * against the gateway stand-in, with the calls of GatewayInterface that need no card read.
 */
@RunWith(RobolectricTestRunner::class)
class ResponseAdapterFactoryTest {
    /**
     * The result type of each route names both the error type and the success type the call
     * adapter produces.
     */
    private interface Gateway {
        @POST("v1/sales")
        suspend fun makeSale(@Body r: JsonObject): NetworkResult<ProcessError, GwTransactionResponse>

        @POST("v1/sales/confirm")
        suspend fun confirmSale(@Body r: Confirmation): NetworkResult<RemoteError, Unit>

        @POST("v1/reversals")
        suspend fun makeReversal(@Body r: Reversal): NetworkResult<RemoteError, Unit>

        /**
         * encoded = true, so a link returned by the gateway, slashes included, is placed after
         * "v1" without escaping.
         */
        @GET("v1{linkUrl}")
        suspend fun getLinkErrorData(@Path(value = "linkUrl", encoded = true) linkUrl: String): NetworkResult<RemoteError, DeferredError>
    }

    private val standIn = GatewayStandIn()

    @After
    fun close() = standIn.close()

    /**
     * Builds a new client on every call. A null token still goes to AuthHeaderInterceptor, and
     * extra interceptors are appended after it. The same STATUS_KEY is given to both
     * ApiErrorDeserializer and ResponseAdapterFactory, and the tests expect the HTTP status in
     * ProcessError.statusCode.
     */
    private fun gateway(endpoint: String = standIn.baseUrl, token: String? = "token", vararg interceptors: Interceptor) =
        ServiceGeneratorFactory(
            UrlEndpointProvider(endpoint, EndpointFactory(UrlValidator())),
            listOf(
                GsonAdapterRegistration(ProcessError::class.java, ApiErrorDeserializer(STATUS_KEY)),
                GsonAdapterRegistration(GwTransactionResponse::class.java, AuthorizationResponseDeserializer()),
                GsonAdapterRegistration(DeferredError::class.java, CodeMessageDeserializer()),
                GsonAdapterRegistration(Confirmation::class.java, ApplicationRefSerializer()),
                GsonAdapterRegistration(Reversal::class.java, ReversalSerializer()),
            ),
            InterceptorProvider(listOf(AuthHeaderInterceptor("Authorization", token)) + interceptors),
            ResponseAdapterFactory(NetworkErrorHandler("Unexpected error"), STATUS_KEY),
        ).createServiceGenerator().createService(Gateway::class.java)

    /** A sale as the client sends it, less the fields the stand-in does not read. */
    private fun sale(ref: String, expiry: String = "4912", pan: String = "4111111111111111") = JsonParser.parseString("""
        {"applicationKey": "app-key", "refNumber": "$ref", "terminalId": "T1", "timeZone": "-03:00",
         "date": "2024-05-01T15:04:05.000Z",
         "billingInfo": {"currencyCode": "152", "totals": {"net": 1000, "taxes": 0}},
         "paymentMethod": {"entryMode": {"cardDataSource": "CHIP", "contactless": false},
           "cardInfo": {"expirationDate": "$expiry", "plainTlvData": "5A08$pan",
             "sensitiveData": [{"type": "CARD_DATA", "dukpt": {"encryptedData": "7ACB9F", "ksn": "FFFF9876543210E00001"}}]}}}
        """).asJsonObject

    /**
     * The cast is unchecked, so a call that unexpectedly succeeds fails the test with a
     * ClassCastException rather than an assertion message.
     */
    private fun <E : Any, S : Any> NetworkResult<E, S>.error(): E =
        (getMappedResult() as RepositoryResponse.Error.RequestError).error

    @Test
    fun approvalsConfirmationsReversalsAndDeclinesReachTheirResults() = runBlocking {
        val gateway = gateway()
        val approved = (gateway.makeSale(sale("S1")) as NetworkResult.Value).value
        assertEquals("000001", approved.authorizationCode)
        assertTrue(approved.tlvs!!.startsWith("8A023030"))
        assertTrue(gateway.confirmSale(Confirmation("app-key", "S1")) is NetworkResult.Value)
        assertEquals(GatewayStandIn.Status.Confirmed, standIn.record("S1")!!.status)

        gateway.makeSale(sale("S2"))
        val reversal = GwReversal(JsonObject().apply { addProperty("applicationKey", "app-key") }, "S2",
            GwReversal.ReversalReason.ChipDecline, "S2_reversal", null)
        assertTrue(gateway.makeReversal(reversal) is NetworkResult.Value)
        assertEquals(GatewayStandIn.Status.Reversed, standIn.record("S2")!!.status)

        // The issuer's reason, told in the error body of the 402 or behind its link.
        val expired = gateway.makeSale(sale("D1", expiry = "2001")).error()
        assertEquals(402, expired.statusCode)
        assertEquals("54" to "Expired card", expired.metaMessage to expired.metaMessageDescription)
        assertEquals("8A023035", expired.tlvs)
        // A PAN differing only in its last digit is declined without a metaMessage; its details
        // are fetched through the link the error carries.
        val invalid = gateway.makeSale(sale("D2", pan = "4111111111111112")).error()
        assertNull(invalid.metaMessage)
        val deferred = (gateway.getLinkErrorData(invalid.link!!) as NetworkResult.Value).value
        assertEquals(Triple("14", "Invalid card number", "8A023035"), Triple(deferred.code, deferred.message, deferred.tlvs))

        // Removing terminalId makes the request itself invalid, giving 400 with INVALID_REQUEST
        // instead of a decline.
        val incomplete = gateway.makeSale(sale("D3").apply { remove("terminalId") }).error()
        assertEquals(400 to "INVALID_REQUEST", incomplete.statusCode to incomplete.code)
    }

    @Test
    fun missingAuthorizationAndTimeoutsBecomeTheirErrors() = runBlocking {
        // Without a token, a sale and a confirmation both map to Authentication even though their
        // error body types differ.
        val unauthorized = gateway(token = null)
        assertTrue(unauthorized.makeSale(sale("U1")).getMappedResult() is RepositoryResponse.Error.Authentication)
        assertTrue(unauthorized.confirmSale(Confirmation("app-key", "U1")).getMappedResult() is RepositoryResponse.Error.Authentication)

        // Bound to an ephemeral loopback port and never accepted from, so the client's connection
        // is made but no reply ever comes.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val slow = gateway("http://${silent.inetAddress.hostName}:${silent.localPort}/", "token",
                Interceptor { it.withReadTimeout(200, TimeUnit.MILLISECONDS).proceed(it.request()) })
            val timedOut = slow.makeSale(sale("T1")).getMappedResult()
            assertEquals(IoReason.Timeout, (timedOut as RepositoryResponse.Error.IoError).reason)
        }
    }

    private companion object {
        /**
         * Used unchanged by both ApiErrorDeserializer and ResponseAdapterFactory in gateway(), so
         * the two always agree on it.
         */
        const val STATUS_KEY = "com.trasactionSdk.STATUS_CODE"
    }
}
