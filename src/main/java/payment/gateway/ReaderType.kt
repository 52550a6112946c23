/*
 * Lists the reader kinds that every capability table in GwTerminalCapabilities switches on
 * exhaustively.
 */
package payment.gateway

enum class ReaderType {
    QposBt,
    QposMini,
    QposCute,
    AlbeLor,
    SelderixSmartPos,
    Phone
}
