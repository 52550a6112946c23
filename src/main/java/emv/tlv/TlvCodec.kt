/*
 * Encodes each TLV element as its tag, then a hex length, then its value. Decodes a string through
 * TlvParser and wraps each top-level record in a TlvNode.
 */
package emv.tlv

import decoder.TlvParser

object TlvCodec {

    fun List<TlvElement>.encode() : String {
        var out = ""
        for(element in this) {
            out += element.tag
            val constLenght = element.length
            // Lengths over 127 use the long form: 81 plus one byte up to 255, otherwise 82 plus
            // two bytes, so 300 becomes 82012c.
            if( constLenght > 127 ) {
                if(constLenght > 255 ) {
                    out += "82"
                    out += String.format("%02x", constLenght/256)
                    out += String.format("%02x", constLenght % 256)
                } else {
                    out += "81"
                    out += String.format("%02x", constLenght % 256)
                }
            } else {
                out += String.format("%02x", constLenght % 256)
            }
            out += element.value
        }
        return out
    }


    fun decode( tlv: String) : List<TlvElement> {
        val data = TlvParser().parse(tlv,"EMV","constructed")
        return data.map {
            TlvNode(it)
        }
    }
}
