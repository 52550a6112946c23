package payment.gateway

import java.io.Serializable

/**
 * Serializable; only the id and type are required.
 */
data class GwMerchant(
    val id: String,
    val type: MerchantType,
    val name: String?,
    val fiid: String?,
    val logicalNetwork: String?
) : Serializable {
    enum class MerchantType {
        Aggregator,
        Seller
    }
}

/** The name the gateway client's users write for GwMerchant. */
typealias Merchant = GwMerchant
