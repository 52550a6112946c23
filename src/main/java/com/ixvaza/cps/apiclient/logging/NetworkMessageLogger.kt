/*
 * Keeps the latest network messages in a bounded list, dropping the oldest once maxLogSize is
 * reached. flush returns a copy and then clears the list.
 */
package com.ixvaza.cps.apiclient.logging

class NetworkMessageLogger(private val maxLogSize: Int) {
    private val mMessages: MutableList<NetworkMessage> = mutableListOf()

    /**
     * With a maxLogSize of 3, the fourth log call removes the first entry before it adds the new
     * one.
     */
    private fun logIsFull(): Boolean = mMessages.size == maxLogSize

    @Synchronized
    fun log(request: NetworkMessage) {
        if (logIsFull()) mMessages.removeAt(0)
        mMessages.add(request)
    }

    fun getMessages(): List<NetworkMessage> = mMessages.toList()

    @Synchronized
    fun flush(): List<NetworkMessage> {
        val messages = getMessages()
        mMessages.clear()
        return messages
    }
}
