package payment.gateway

import java.io.Serializable

/**
 * Only the address lines may be null; city, country, postal code and state are required.
 */
data class GwAddress (
    val addressLine1: String?,
    val addressLine2: String?,
    val city: String,
    val countryCode: String,
    val postalCode: String,
    val state: String,
): Serializable

/** The name the gateway client's users write for GwAddress. */
typealias Address = GwAddress
