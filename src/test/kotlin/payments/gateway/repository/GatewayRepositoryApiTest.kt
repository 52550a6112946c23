package payments.gateway.repository

import app.card.CardBrand2
import app.cardkey.EncryptedCardData
import app.config4.ConfigProvider
import app.emv2.CvmResult
import app.emv2.EmvAppData
import app.emv2.EmvApplication
import app.network.ServiceGenerator
import app.payment.model.TransactionTotal
import app.reader.info.ReaderInfo
import app.reader.info.ReaderModel
import app.reader.request.ReaderRequest
import app.remote.RemoteError
import app.transaction2.CardTransactionConfirmation
import app.network.AuthToken
import com.google.gson.JsonObject
import com.ixvaza.payments.transaction.core.koinDI.ServiceGeneratorModule
import com.ixvaza.reader.model.card.CardData
import configuration.ApiConfiguration
import configuration.SdkVersionProvider
import configuration.VersionInfo
import emv.tlv.TlvElement
import gateway.standin.GatewayStandIn
import kotlinx.coroutines.runBlocking
import money.Currency
import money.Money
import okhttp3.Interceptor
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import payment.gateway.CardDataValue
import payment.gateway.Confirmation
import payment.gateway.GwReversal
import payment.gateway.GwSensitiveDataItem
import payment.gateway.GwTransaction
import payment.gateway.GwTransactionResponse
import payment.transaction.TransactionAmount
import readmode.ReadMode
import repository.core.IoReason
import repository.core.RepositoryResponse
import transactiontype.TransactionType
import java.math.BigDecimal
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** The gateway client, as the network module builds it, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class GatewayRepositoryApiTest {
    private val standIn = GatewayStandIn()

    @After
    fun close() = standIn.close()

    /**
     * Appends any extra interceptors to the API configuration and starts a separate Koin
     * application with the API module and a fixed SDK version provider. The token goes to
     * ConfigProvider before the repository is built. Passing null skips this step, which is how
     * the unauthorized case is set up.
     */
    private fun repository(endpoint: String = standIn.baseUrl, token: String? = "token", vararg last: Interceptor): GatewayRepositoryApi {
        val configuration = ApiConfiguration.ApiConfigurationBuilder().apply { interceptors += last }.build(endpoint)
        val koin = koinApplication {
            modules(
                ServiceGeneratorModule.createApiModule(false, configuration),
                module { single<SdkVersionProvider> { VersionInfo("19.1.10-txSDK") } },
            )
        }.koin
        token?.let { koin.get<ConfigProvider>().onTokenReceived(it) }
        return GatewayRepositoryApi(koin.get<ServiceGenerator>())
    }

    private val clp = Currency("152", "$", Currency.Exponent.ZERO)

    private fun request(ref: String, type: TransactionType = TransactionType.Sale, parent: String? = null, net: Long = 1000) =
        ReaderRequest(
            CardTransactionConfirmation(JsonObject().apply {
                addProperty("applicationKey", "app-key")
                addProperty("refNumber", ref)
                addProperty("terminalId", "T1")
                addProperty("timeZone", "-03:00")
                parent?.let { addProperty("parentRefNumber", it) }
            }, AuthToken("token", AuthToken.TokenType.Bearer)),
            TransactionTotal(Money(BigDecimal(net), clp), TransactionAmount.Total(Money(BigDecimal.ZERO, clp)), null),
            DateTime.now(),
            type,
        )

    /**
     * Length counts bytes, two hex digits each. For example, "491231" has a length of 3.
     */
    private fun tlv(tag: String, hex: String) = object : TlvElement {
        override val tag = tag
        override val value = hex
        override val length = hex.length / 2
    }

    /**
     * The PAN and expiry are carried twice: as fields and as the 5A and 5F24 TLVs. The 5F24 value
     * is the expiry followed by "31". Only the TLVs change with the parameters, so the decline
     * tests work by altering them.
     */
    private fun card(pan: String = "4111111111111111", expiry: String = "4912") = CardData.ChipCardData(
        ReadMode.Chip, "411111******1111", expiry, "HOLDER", "201", CardBrand2.UNKNOWN,
        EncryptedCardData("7ACB9F", "FFFF9876543210E00001"), null,
        EmvAppData(object : EmvApplication {
            override val app = "A0000000031010"
            override val appName = "VISA"
            override fun toKey() = app
        }, listOf(tlv("5A", pan), tlv("5F24", "${expiry}31"))),
        CvmResult.NO_CVM,
    )

    private fun transaction(request: ReaderRequest, card: CardData = card()) = GwTransaction.fromTransaction(
        request, ReaderInfo(serial = "MPOS-1", firmware = "3.2.0", hardwareVersion = "1.1.0", model = ReaderModel.GardazoQposBt), card,
    )

    /**
     * Casts to Success. Any other response throws a ClassCastException, which fails the test at
     * that step.
     */
    private fun <S : Any> RepositoryResponse<*, S>.data(): S = (this as RepositoryResponse.Success).data

    /**
     * Expects a RequestError and returns the CardDataValue it carries. This value holds the
     * issuer's decline details.
     */
    private fun RepositoryResponse<CardDataValue, *>.declined(): CardDataValue =
        (this as RepositoryResponse.Error.RequestError).error

    @Test
    fun aSaleIsAuthorizedAndConfirmedThenRefundedAnnulledAndReversed() = runBlocking {
        val gateway = repository()
        val sale: GwTransactionResponse = gateway.makeSale(transaction(request("S1"))).data()
        assertEquals("000001", sale.authorizationCode)
        assertTrue(sale.tlvs!!.startsWith("8A023030"))
        assertEquals("152", standIn.record("S1")!!.currencyCode)
        gateway.confirmSale(Confirmation("app-key", "S1")).data()
        // Confirming the sale moves its stored record to Confirmed.
        assertEquals(GatewayStandIn.Status.Confirmed, standIn.record("S1")!!.status)

        // The refund and the cancel both reach S1 through parentRefNumber. The refund is only for
        // 400 of the sale's 1000.
        gateway.makeRefund(transaction(request("R1", TransactionType.Refund, "S1", net = 400))).data()
        gateway.confirmRefund(Confirmation("app-key", "R1")).data()
        gateway.makeCancel(transaction(request("A1", TransactionType.Cancel, "S1"))).data()
        gateway.confirmCancel(Confirmation("app-key", "A1")).data()
        assertEquals(GatewayStandIn.Status.Confirmed, standIn.record("A1")!!.status)

        // A reversal of an approved sale, with the card data wrapped as the sale wrapped it.
        gateway.makeSale(transaction(request("S2"))).data()
        // The card data is wrapped through GwTransaction.toEncryptedData, the same path the sale
        // took.
        val cardData = GwSensitiveDataItem(GwSensitiveDataItem.SensitiveDataLabel.CARD_DATA,
            GwTransaction.toEncryptedData(EncryptedCardData("7ACB9F")))
        gateway.makeReversal(GwReversal(JsonObject().apply { addProperty("applicationKey", "app-key") },
            "S2", GwReversal.ReversalReason.ChipDecline, "S2_reversal", listOf(cardData))).data()
        // The reversal marks the original sale as Reversed. It also stores its own record under
        // "S2_reversal", with the reversal reason as the response.
        assertEquals(GatewayStandIn.Status.Reversed, standIn.record("S2")!!.status)
        assertEquals("CHIP_DECLINE", standIn.record("S2_reversal")!!.response)
    }

    @Test
    fun declinesCarryTheIssuerReasonDirectOrThroughTheLink() = runBlocking {
        val gateway = repository()
        val expired = gateway.makeSale(transaction(request("D1"), card(expiry = "2001"))).declined()
        assertTrue(expired is CardDataValue.MaskedCardData)
        // The decline's value joins the code and the text with " | ". Its expiry field holds the
        // returned TLV string.
        assertEquals("54 | Expired card", expired.value)
        assertEquals("8A023035", (expired as CardDataValue.MaskedCardData).expiry)

        // Only the last PAN digit differs from the default card. For this decline, the code is in
        // value and the text is in the cvv field.
        val invalid = gateway.makeSale(transaction(request("D2"), card(pan = "4111111111111112"))).declined()
        assertEquals("14", invalid.value)
        assertEquals("Invalid card number", (invalid as CardDataValue.MaskedCardData).cvv)

        // A request without its totals is refused as invalid data.
        val incomplete = gateway.makeSale(transaction(request("D3").let { it.copy(transaction = it.transaction.copy(
            json = it.transaction.json.deepCopy().apply { remove("terminalId") })) })).declined()
        // A refusal for invalid request data comes back as RawCardData, not as the MaskedCardData
        // of an issuer decline.
        assertTrue(incomplete is CardDataValue.RawCardData)
    }

    @Test
    fun missingAuthorizationAndTimeoutsBecomeTheirErrors() = runBlocking {
        // Without a token, both a make call and a confirm call return Authentication rather than
        // reaching the gateway.
        val unauthorized = repository(token = null)
        assertTrue(unauthorized.makeSale(transaction(request("U1"))) is RepositoryResponse.Error.Authentication)
        assertTrue(unauthorized.confirmSale(Confirmation("app-key", "U1")) is RepositoryResponse.Error.Authentication)

        // The socket accepts connections into its backlog but never reads or replies, so any
        // request to it waits until the read timeout.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val slow = repository("http://${silent.inetAddress.hostName}:${silent.localPort}/", "token",
                Interceptor { it.withReadTimeout(200, TimeUnit.MILLISECONDS).proceed(it.request()) })
            // The interceptor added last cuts the read timeout to 200 ms, so the sale returns
            // IoError with the Timeout reason.
            val timedOut = slow.makeSale(transaction(request("T1")))
            assertEquals(IoReason.Timeout, (timedOut as RepositoryResponse.Error.IoError).reason)
            // The reversal goes to the same silent server. Only the IoError type is checked, not
            // its reason.
            val remote: RepositoryResponse<RemoteError, Unit> = slow.makeReversal(GwReversal(JsonObject(), "T1",
                GwReversal.ReversalReason.Timeout, "T1_reversal", null))
            assertTrue(remote is RepositoryResponse.Error.IoError)
        }
    }
}
