/*
 * Wraps a server TLV response with an approval flag. Companion factories build unapproved
 * responses from a single 8A element, and toString reports only the classified response type.
 */
package app.emv.response

class ServerResponse {
    val serverTlvResponse: ServerTlvResponse
    val approved: Boolean

    constructor(serverTlvResponse: ServerTlvResponse, approved: Boolean) {
        this.serverTlvResponse = serverTlvResponse
        this.approved = approved
    }

    companion object {
        fun fromTlv8A(tlv8A: String): ServerResponse {
            val serverTlvResponse = ServerTlvResponse(tlvFromServer = "", tlv8A = tlv8A)
            // Every factory-built response is unapproved, whatever the 8A value.
            return ServerResponse(serverTlvResponse = serverTlvResponse, approved = false)
        }

        /**
         * classify() maps this value to OfflineDeclined.
         */
        fun offlineDeclined(): ServerResponse =
            fromTlv8A(tlv8A = "8A025A31")

        fun unableToGoOnline(): ServerResponse =
            fromTlv8A(tlv8A = "8A025A33")

        /**
         * Sent to the reader when the confirmation is rejected before going online.
         */
        fun defaultResponse(): ServerResponse = unableToGoOnline()
    }

    /**
     * Logs the classification rather than the raw TLV data.
     */
    override fun toString(): String =
        "${ServerResponse::class.simpleName}(serverTlvResponse.responseType=${serverTlvResponse.classify()})"
}
