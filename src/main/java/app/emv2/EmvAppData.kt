/*
 * Pairs an application with TLV elements; withAddedTags copies the list, appends, and returns a
 * new instance.
 */
package app.emv2

import emv.tlv.TlvElement

data class EmvAppData(val app: EmvApplication, val tlvTags: List<TlvElement>) {
    fun withAddedTags(newTlvTags: List<TlvElement>): EmvAppData {
        val tags = ArrayList(tlvTags)
        tags.addAll(newTlvTags)
        return EmvAppData(app, tags)
    }
}
