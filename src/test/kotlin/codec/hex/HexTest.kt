/*
 * Checks that byte arrays encode to upper-case hex, that decoding accepts either case, and that
 * hexToString reads the decoded bytes as UTF-8 text.
 */
package codec.hex

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HexTest {
    @Test
    fun bytesEncodeAsUpperCaseHexAndDecodeBack() {
        val bytes = byteArrayOf(0, 0x0F, 0xAB.toByte(), -1)
        assertEquals("000FABFF", bytes.toHex())
        assertArrayEquals(bytes, "000FABFF".fromHex())
        assertArrayEquals(bytes, "000fabff".fromHex())
    }

    @Test
    fun hexToStringDecodesUtf8Text() {
        assertEquals("85", "3835".hexToString())
        assertEquals("ñ", "C3B1".hexToString())
    }
}
