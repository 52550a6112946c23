/*
 * Mutable holder for EMV card and transaction fields, all nullable, so each value can be filled in
 * one at a time or left unset.
 */
package app.card.reader

data class SmartPosEmvData(
    var pan: String?,
    var arqcData: String?,
    var track1: String?,
    var track2: String?,
    var serviceCode: String?,
    var expireDate: String?,
    var apn: String?,
    var tsi: String?,
    var date: String?,
    var time: String?,
    var cardHolderName: String?,
    var cardOrg: String?,
    var cardSn: String?,
    var currency: String?,
    var applab: String?,
    var reversalData: String?
)
