/*
 * Holds one EMV read result as an immutable value, with PIN data nested as its own nullable
 * object.
 */
package gardazo.result

import emv.tlv.TlvElement

/**
 * tlvList is the only field that cannot be null, and tsi is the only one that may be left out.
 */
data class GardazoEmvResultData(
    val cardNumber: String?,
    val cardHolderName: String?,
    val serviceCode: String?,
    val qposPinData: GardazoPinData?,
    val expireDate: String?,
    val trackKsn: String?,
    val aid: String?,
    val track: String?,
    val appLabel: String?,
    val appPreferredName: String?,
    val tlvList: List<TlvElement>,
    val tsi: String? = null,
    val cvmResult: String?,
)
