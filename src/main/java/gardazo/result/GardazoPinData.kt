/*
 * Pairs pinBlock with pinBlockKsn as an immutable value, and either may be null.
 */
package gardazo.result

data class GardazoPinData(
    val pinBlock: String?,
    val pinBlockKsn: String?
)
