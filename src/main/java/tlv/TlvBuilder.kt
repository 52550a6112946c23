package tlv

import emv.tlv.TlvCodec

/**
 * Nothing is caught here, so a decode failure reaches the caller.
 */
object TlvBuilder {
    /**
     * The top-level TLVs of hex text, in order.
     */
    fun builderTlvList(hex: String): List<Tlv> = TlvCodec.decode(hex).map { Tlv(it) }
}
