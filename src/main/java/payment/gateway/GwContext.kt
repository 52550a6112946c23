/*
 * Groups the required authentication method and end-user interface with an optional device,
 * optional terminal capabilities and an optional authentication entity into one data value.
 */
package payment.gateway

data class GwContext(
        val cardHolderAuthenticationMethod: CardHolderAuthenticationMethod,
        val endUserInterface: EndUserInterface,
        val device: GwDevice?,
        val terminalCapabilities: TerminalCapabilities?,
        val cardHolderAuthenticationEntity: CardHolderAuthenticationEntity?
) {
    enum class CardHolderAuthenticationEntity {
        ByMerchant,
        Emv
    }
}

/** The name the gateway client's users write for GwContext. */
typealias Context2 = GwContext
