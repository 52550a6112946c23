/*
 * Lists the card reader models that ReaderInfo can report.
 */
package sdk.payment

enum class ReaderModel {
    QposBt,
    QposMini,
    QposCute,
    AlbeLor,
    SmartPos,
    MoreFun
}
