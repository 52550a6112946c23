/*
 * Holds a business's identity, contact and document details. An establishment may point to an
 * intermediary establishment, which can point to another, forming a chain.
 */
package sdk.payment

data class Establishment (
        val address: Address?,
        val businessCategoryCode: String?,
        val docNumber: String?,
        val docType: String?,
        val email: String?,
        val legalName: String,
        val phoneNumber: String?,
        val tradeName: String?,
        val type: EstablishmentType,
        val intermediary: Establishment?,
) {
    enum class EstablishmentType {
        EndMerchant,
        Intermediary
    }

    /**
     * The intermediary is printed through this same method, so a chain prints as nested
     * SDKEstablishment(...) text, and a missing intermediary prints as null.
     */
    override fun toString(): String {
        return "SDKEstablishment(address=$address, businessCategoryCode=$businessCategoryCode, " +
                "docNumber=$docNumber, docType=$docType, email=$email, legalName=$legalName, " +
                "phoneNumber=$phoneNumber, tradeName=$tradeName, type=$type, intermediary=$intermediary)"
    }
}
