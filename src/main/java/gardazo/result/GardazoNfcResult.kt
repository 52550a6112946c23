/*
 * Holds one NFC read result as an immutable value, close to the EMV result but with an added
 * dedicatedFn field.
 */
package gardazo.result

import emv.tlv.TlvElement

/**
 * Unlike the EMV result, tlvList here may be null, and the PIN data field is named pinData.
 */
data class GardazoNfcResult(
    val cardNumber: String?,
    val cardHolderName: String?,
    val serviceCode: String?,
    val pinData: GardazoPinData?,
    val expireDate: String?,
    val track: String?,
    val trackKsn: String?,
    val appLabel: String?,
    val appPreferredName: String?,
    val aid: String?,
    val dedicatedFn: String?,
    val tlvList: List<TlvElement>?,
    val cvmResult: String?,
)
