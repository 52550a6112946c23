package sdk.payment

/**
 * Both address lines may be null; city, country, postal code and state are required.
 */
data class SDKAddress(
    val addressLine1: String?,
    val addressLine2: String?,
    val city: String,
    val countryCode: String,
    val postalCode: String,
    val state: String
)

/** The establishment's address, as the plugin and the establishment name it. */
typealias Address = SDKAddress
