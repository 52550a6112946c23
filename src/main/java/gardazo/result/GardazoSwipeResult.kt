/*
 * Holds one swipe result as an immutable value with encTrackData1 and encTrackData2 instead of a
 * TLV list, and every field may be null.
 */
package gardazo.result

data class GardazoSwipeResult(
    val cardNumber: String?,
    val cardHolderName: String?,
    val serviceCode: String?,
    val qposPinData: GardazoPinData?,
    val expireDate: String?,
    val trackKsn: String?,
    val encTrackData1: String?,
    val encTrackData2: String?,
)
