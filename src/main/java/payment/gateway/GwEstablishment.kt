/*
 * Describes a business by a required legal name and type, plus optional address, contact and
 * document fields; the intermediary field can nest another establishment inside this one.
 */
package payment.gateway

import java.io.Serializable

data class GwEstablishment(
    val address: GwAddress?,
    val businessCategoryCode: String?,
    val docNumber: String?,
    val docType: String?,
    val email: String?,
    val legalName: String,
    val phoneNumber: String?,
    val tradeName: String?,
    val establishmentType: EstablishmentType,
    val intermediary: GwEstablishment?
) : Serializable {
    enum class EstablishmentType {
        EndMerchant,
        Intermediary
    }
}

/** The names the gateway client's users write for GwEstablishment. */
typealias Establishment = GwEstablishment
/**
 * Both aliases name the same type, so values pass between them without conversion.
 */
typealias LegalEntity = GwEstablishment
