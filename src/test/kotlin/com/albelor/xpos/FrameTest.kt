/*
 * Checks the frames of the reader SDK. CommandPacket encodes requests with a sequence number,
 * parseResponse and checkResponse decode and validate answers, and PacketFrame.padAndMac computes
 * a MAC. The sequence and the MAC key are held on the classes and set through setSequence and
 * setKey, so each test sets what it needs before building frames.
 */
package com.albelor.xpos

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/** The Albelor SDK's frames: requests, responses and the MAC. */
@RunWith(RobolectricTestRunner::class)
class FrameTest {
    private fun hex(bytes: ByteArray) = EmvTrader.bytesToHex(bytes)

    @Test
    fun requestsCarrySequenceOpcodeLengthLowFirstDataAndXor() {
        // The sequence byte follows the leading byte: 05 in this packet and 06 in the next one
        // built.
        CommandPacket.setSequence(5)
        assertEquals("020534020500010200070131", hex(CommandPacket(0x34, 0x02, 30, EmvTrader.hexToBytes("0102000701")).bytes))
        // opcode first, the timeout last: the "next answer" request keeps its 0x22
        assertEquals("02062200000026", hex(CommandPacket(0x22, 0, 0, 30).bytes))
        // 300 data bytes plus 7 framing bytes give 307. The length at offsets 4 and 5 reads 2C01,
        // which is 0x012C = 300 written low byte first.
        val long = CommandPacket(0x16, 0xA0, 10, ByteArray(300)).bytes
        assertEquals(307, long.size)
        assertEquals("2C01", hex(long.copyOfRange(4, 6)))
    }

    @Test
    fun responsesGiveStatusResultAndLittleEndianFieldsAndAreCheckedByStatus() {
        val body = "00" + "02" + "0400" + "49340000" + "0400" + "04000000"
        val raw = EmvTrader.hexToBytes("022474450D00" + body + "00")
        // The trailing byte is overwritten with the XOR of every byte before it, so the frame
        // carries a matching checksum.
        raw[raw.size - 1] = EmvTrader.xorChecksum(raw, 0, raw.size - 1)
        val response = BluetoothPosManager.getInstance().parseResponse(raw)
        assertEquals(0x24.toByte(), response.command)
        assertEquals(0.toByte(), response.result)
        assertEquals(13, response.length())
        assertEquals(0x3449, response.fieldAt3)
        assertEquals(4, response.fieldAt9)

        val reported = mutableListOf<Any>()
        val service = MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH)
        service.initListener(null, object : MPOSService.MPOSServiceListener {
            override fun onError(error: MPOSService.Error) {
                reported += error
            }

            override fun onRequestTransactionResult(result: MPOSService.TransactionResult) {
                reported += result
            }
        })
        assertTrue(service.checkResponse(response))
        // Setting byte 1 to 40 makes the check fail, which the listener sees as TERMINATED; a null
        // response is reported as TIMEOUT.
        raw[1] = 40
        assertFalse(service.checkResponse(ResponseFrame(PacketFrame(raw))))
        assertFalse(service.checkResponse(null))
        assertEquals(listOf(MPOSService.TransactionResult.TERMINATED, MPOSService.Error.TIMEOUT), reported)
    }

    @Test
    fun theMacIsTheDesOfTheXorFoldOfTheZeroPaddedDataUnderTheFoldedKey() {
        val key = EmvTrader.hexToBytes("0123456789ABCDEFFEDCBA9876543210")
        PacketFrame.setKey(key)
        val data = EmvTrader.hexToBytes("11223344556677889900AABBCCDD")

        // copyOf(16) pads the 14 data bytes with two zeros. The two 8-byte halves of the data and
        // of the key are then XORed into one block and one single DES key.
        val padded = data.copyOf(16)
        val fold = ByteArray(8) { (padded[it].toInt() xor padded[it + 8].toInt()).toByte() }
        val foldedKey = ByteArray(8) { (key[it].toInt() xor key[it + 8].toInt()).toByte() }
        val des = Cipher.getInstance("DES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(foldedKey, "DES")) }
        assertArrayEquals(des.doFinal(fold), PacketFrame.padAndMac(data, data.size))
    }
}
