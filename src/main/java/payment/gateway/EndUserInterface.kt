/*
 * Lists the kinds of end-user interface, such as point-of-sale terminals, call-center operators or
 * web.
 */
package payment.gateway

enum class EndUserInterface {
    Pos,
    MPos,
    WirelessPos,
    TicketMachine,
    CallCenterOperator,
    Web,
    SmartPos
}
