/*
 * Common shape of logged network records, each identified by its URL.
 */
package com.ixvaza.cps.apiclient.logging

interface NetworkMessage{
    val url: String
}
