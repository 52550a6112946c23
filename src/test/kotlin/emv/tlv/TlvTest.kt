/*
 * Checks TLV decoding and encoding with TlvCodec, the split of a host answer by ServerTlvResponse
 * and the CVM mapping of CvmResultParser. It also checks that the packaged reader configuration
 * assets for Chile and Mexico parse. The shared script value serves both in the codec round trip
 * and as field 55 of a host answer.
 */
package emv.tlv

import android.content.Context
import app.emv.response.ServerTlvResponse
import app.emv2.CvmResult
import app.logging.LogContextFactory
import app.logging.Logger
import app.resource.ResourceFactory
import com.ixvaza.reader.selderix.configuration.ConfigurationParser
import com.ixvaza.reader.selderix.configuration.SelderixJsonConfigurationParser
import cvm.CvmResultParser
import emv.tlv.TlvCodec.encode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tlv.TlvMode

@RunWith(RobolectricTestRunner::class)
class TlvTest {
    /** An issuer script template (72, constructed) longer than 127 bytes. */
    private val script = "7281C6" + "8681C3" + "00".repeat(195)

    @Test
    fun decodesMultiByteTagsLongLengthsAndTemplatesAndEncodesThemBack() {
        val hex = "9F270180" + script + "DF812908" + "00102000F0000000"
        val tlvs = TlvCodec.decode(hex)

        // Tags come back in lower case; DF8129 is a three-byte tag.
        assertEquals(listOf("9f27", "72", "df8129"), tlvs.map { it.tag })
        assertEquals(198, tlvs[1].length)
        assertEquals("86", (tlvs[1] as TlvNode).children.single().tag)
        // The encoding is upper-cased before comparing, since the input is written in upper case.
        assertEquals(hex, tlvs.encode().uppercase())
        // The length 02 claims two value bytes but only one follows, and decoding rejects that.
        assertThrows(TlvDataException::class.java) { TlvCodec.decode("9F2702" + "80") }
    }

    @Test
    fun theHostAnswerIsSplitInto8A89AndField55() {
        val answer = ServerTlvResponse("8A023030" + "8906313233343536" + script, "8A025A33")

        assertEquals("313233343536", answer.tlv89?.value())
        // field55 is what remains after 8A and 89, here the whole script.
        assertEquals(script, answer.field55)
        assertEquals(ServerTlvResponse.ResponseType.Success, answer.classify())
        // An empty first string classifies as unable to go online, whatever the second holds.
        assertEquals(ServerTlvResponse.ResponseType.UnableToGoOnline, ServerTlvResponse("", "8A025A33").classify())
    }

    @Test
    fun cvmResultsAndOutcomeTellTheCardholderVerification() {
        assertEquals(CvmResult.PIN, CvmResultParser.fromCvmResults("420300"))
        assertEquals(CvmResult.NO_CVM, CvmResultParser.fromCvmResults("1F0302"))
        assertEquals(CvmResult.SIGNATURE, CvmResultParser.fromCvmResults("5E0300"))
        assertEquals(CvmResult.UNKNOWN, CvmResultParser.fromCvmResults("3F0001"))
        assertEquals(CvmResult.PIN, CvmResultParser.fromOutcome("0010002000000000"))
        assertEquals(CvmResult.CONFIRMATION_CODE_VERIFIED, CvmResultParser.fromOutcome("0010003000000000"))
        assertEquals(CvmResult.NO_CVM, CvmResultParser.fromOutcome("0010000000000000"))
        // Input that is too short or not hex throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { CvmResultParser.fromCvmResults("42") }
        assertThrows(IllegalStateException::class.java) { CvmResultParser.fromOutcome("00100020000000ZZ") }
    }

    @Test
    fun theShippedReaderConfigurationsParse() {
        val context: Context = RuntimeEnvironment.getApplication()
        val parser = SelderixJsonConfigurationParser(LogContextFactory(object : Logger {
            override val isEnabled = false
            override fun log(level: Int, tag: String, message: String) {}
        }))
        for ((country, code) in listOf("chile" to "0152", "mexico" to "0484")) {
            val name = "flutter_assets/packages/fudo_ixvaza/assets/selderix_i9100_reader_config_${country}_fudo_zero_cvm.json"
            var result: ConfigurationParser.Result? = null
            // read hands the asset stream to the callback, which stores the parse result for the
            // checks below.
            ResourceFactory(context).createAsset(name).read { result = parser.parse(it) }

            val config = (result as ConfigurationParser.Result.Ok).value
            assertEquals(code, config.terminal.countryCode)
            assertTrue(config.aids.isNotEmpty())
            // Every AID must carry tag 9F06 in both contact and contactless mode.
            assertTrue(config.aids.all { aid -> listOf(TlvMode.CONTACT, TlvMode.CONTACTLESS).all { mode -> aid.tlv.tags.any { it.tag == "9F06" && it.mode == mode } } })
        }
    }
}
