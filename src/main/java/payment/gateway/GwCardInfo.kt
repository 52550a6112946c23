package payment.gateway

import emv.tlv.TlvElement

/**
 * Expiration date, plain TLVs and sensitive items are each independently optional.
 */
data class GwCardInfo(
    val expirationDate: String?,
    val plainTlvData: List<TlvElement>?,
    val sensitiveData: List<SensitiveDataItem>?
)

/** The name the gateway client's users write for GwCardInfo. */
typealias CardInfo = GwCardInfo
