/*
 * Logged record of an outgoing HTTP call that Gson serializes with a fixed type field of
 * "Request".
 */
package com.ixvaza.cps.apiclient.logging

import com.google.gson.annotations.SerializedName

data class Request(
    @SerializedName("url")
    override val url: String,
    @SerializedName("body")
    val body: String,
    @SerializedName("method")
    val method: String
) : NetworkMessage {
    @SerializedName("type")
    val type: String = "Request"
}
