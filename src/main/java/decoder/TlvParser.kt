package decoder

import codec.hex.fromHex
import codec.hex.toHex
import emv.tlv.TlvDataException
import parts.TlvValueData

/**
 * The tag of a record: its hex name and its bytes.
 */
class TlvTagData(val name: String, val bytes: ByteArray)

/**
 * One decoded TLV. A constructed tag (bit 6 of its first byte set) has its value decoded into
 * children.
 */
class TlvRecord(val tagData: TlvTagData, val valueData: TlvValueData, val children: List<TlvRecord>) {
    val tag: String get() = tagData.name
}

/**
 * BER-TLV decoder: multi-byte tags (low five bits of the first byte all set, then bytes while bit 8
 * is set) and short or long form lengths (81 xx, 82 xx xx).
 */
class TlvParser {

    /**
     * Decodes the top-level records of hex text. The dictionary and mode name what the text holds
     * (EMV data, constructed tags decoded); this parser reads every BER-TLV the same way.
     */
    fun parse(hex: String, dictionary: String, mode: String): List<TlvRecord> = parse(hex.fromHex())

    private fun parse(data: ByteArray): List<TlvRecord> {
        val records = mutableListOf<TlvRecord>()
        var pos = 0
        while (pos < data.size) {
            val start = pos
            var tagEnd = pos + 1
            // Low five bits all set mean more tag bytes follow. For example, 9F 34 gives tag 9F34,
            // and DF 81 29 gives DF8129.
            if (data[pos].toInt() and 0x1F == 0x1F) {
                while (byteAt(data, tagEnd).toInt() and 0x80 == 0x80) tagEnd++
                tagEnd++
            }
            val tag = data.copyOfRange(pos, tagEnd)
            pos = tagEnd
            // Short form is under 0x80. Otherwise the low seven bits count the big-endian length
            // bytes that follow: 82 01 00 gives 256.
            var length = byteAt(data, pos++).toInt() and 0xFF
            if (length >= 0x80) {
                val count = length and 0x7F
                length = 0
                repeat(count) { length = (length shl 8) or (byteAt(data, pos++).toInt() and 0xFF) }
            }
            // A value running past the end throws, as do a truncated tag or length through byteAt.
            if (pos + length > data.size) throw TlvDataException()
            val value = data.copyOfRange(pos, pos + length)
            // Bit 6 marks a constructed tag. For example 70 or 77 have their value parsed into
            // children, and a bad nested record fails the whole parse.
            val constructed = tag[0].toInt() and 0x20 == 0x20
            records += TlvRecord(
                TlvTagData(tag.toHex(), tag),
                TlvValueData(tag.toHex(), pos - start, value, data.copyOfRange(start, pos + length)),
                if (constructed) parse(value) else emptyList()
            )
            pos += length
        }
        return records
    }

    /**
     * Any read past the end of the data throws TlvDataException.
     */
    private fun byteAt(data: ByteArray, index: Int): Byte =
        if (index < data.size) data[index] else throw TlvDataException()
}
