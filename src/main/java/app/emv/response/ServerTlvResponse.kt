/*
 * Parses a server TLV string into an 8A element, an optional 89 element and the remaining
 * elements, kept as field55. It then joins them back into one string that classify() inspects by
 * substring.
 */
package app.emv.response

import tlv.Tlv
import tlv.TlvBuilder

class ServerTlvResponse {
    var tlv89: Tlv? = null
    var tlv8A: Tlv

    val tlv: String
    var field55: String

    constructor(tlvFromServer: String, tlv8A: String) {
        // Default 8A, replaced below if the server string carries its own 8A.
        this.tlv8A = TlvBuilder.builderTlvList(tlv8A).first()

        // Tags other than 8A and 89 are collected into field55.
        var field55 = ""
        // With duplicate 8A or 89 tags, the last one seen is kept; duplicate other tags are all
        // appended.
        TlvBuilder
            .builderTlvList(tlvFromServer)
            .forEach { tlv ->
                when (tlv.tag()) {
                    "8A" -> this.tlv8A = tlv
                    "89" -> this.tlv89 = tlv
                    else -> field55 += tlv.formatTlv()
                }
            }

        this.field55 = field55.uppercase()

        // Built after field55 is uppercased, in the order 8A, 89, field55.
        this.tlv =
            this.tlv8A.formatTlv() +
                (tlv89?.formatTlv() ?: "") +
                (this.field55)
    }

    /**
     * First match wins, and substring matches may also hit text inside 89 or field55.
     */
    fun classify(): ResponseType {
        val result: ResponseType =
            when {
                tlv.contains(other = "8A023030") -> ResponseType.Success
                tlv.contains(other = "8A023035") -> ResponseType.OnlineDeclined
                tlv.contains(other = "8A025A31") -> ResponseType.OfflineDeclined
                tlv.contains(other = "8A025A33") -> ResponseType.UnableToGoOnline
                else -> ResponseType.Other
            }

        return result
    }

    override fun toString(): String =
        "${ServerTlvResponse::class.simpleName}(" +
            "tlv89=${tlv89}, " +
            "tlv8A=${tlv8A}, " +
            "tlv=${tlv}, " +
            "mTlv89=${tlv89}, " +
            "mTlv8A=${tlv8A}, " +
            "field55=${field55}, " +
            "mField55=${field55})"

    enum class ResponseType {
        Success,
        OnlineDeclined,
        OfflineDeclined,
        UnableToGoOnline,
        Other;
    }

    companion object
}
