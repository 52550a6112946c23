package sdk.payment

/**
 * A card BIN (the leading digits of the card number) that keys a CVM limit: an NFC read above the
 * limit of the longest matching BIN asks for a PIN.
 */
data class CvmKey(val value: String)
