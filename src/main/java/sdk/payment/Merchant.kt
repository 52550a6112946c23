/*
 * Identifies a merchant by a required id; the other three fields may be null.
 */
package sdk.payment

data class Merchant(
        val id: String,
        val name: String?,
        val fiid: String?,
        val logicalNetwork: String?) {
    override fun toString(): String {
        return "SDKMerchant(id=$id, name=$name, fiid=$fiid, logicalNetwork=$logicalNetwork)"
    }
}
