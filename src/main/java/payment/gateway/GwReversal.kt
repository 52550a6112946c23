/*
 * Describes a reversal identified by its own refNumber and linked by parentRefNumber to another
 * reference. It carries the raw JSON, a ReversalReason and optional sensitive items, with value
 * equality over all five.
 */
package payment.gateway

import com.google.gson.JsonObject

class GwReversal(
    val json: JsonObject,
    val parentRefNumber: String,
    val reason: ReversalReason,
    val refNumber: String,
    val reversalData: List<GwSensitiveDataItem>?
) {
    enum class ReversalReason {
        Timeout,
        ChipDecline,
        InvalidResponse,
        ProcessorTimeout
    }

    override fun toString(): String {
        return "GwReversal(json=$json, parentRefNumber=$parentRefNumber, reason=$reason, refNumber=$refNumber, reversalData=$reversalData)"
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + json.hashCode()
        result = 31 * result + parentRefNumber.hashCode()
        result = 31 * result + reason.hashCode()
        result = 31 * result + refNumber.hashCode()
        // A null reversalData contributes 0 while an empty list contributes 1, the List hashCode
        // of no elements, so null and empty also differ here as they do in equals.
        result = 31 * result + reversalData.hashCode()

        return result
    }

    /**
     * Lists compare element by element through GwSensitiveDataItem.equals, and json uses
     * JsonObject's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GwReversal) return false
        if (this.json != other.json) return false
        if (this.reason != other.reason) return false
        if (this.parentRefNumber != other.parentRefNumber) return false
        if (this.refNumber != other.refNumber) return false
        if (this.reversalData != other.reversalData) return false

        return true
    }
}

/** The name the gateway client's users write for GwReversal. */
typealias Reversal = GwReversal
