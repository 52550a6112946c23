/*
 * Lists how a card holder was authenticated, including NotAuthenticated and an Unknown case.
 */
package payment.gateway

enum class CardHolderAuthenticationMethod {
    NotAuthenticated,
    Pin,
    OfflinePin,
    ElectronicSignatureAnalysis,
    ManualSignature,
    ManualOther,
    Unknown,
    SystematicOther,
    ETicketEnvAmex
}
