/*
 * Copies string values out of a key-value bundle into a SmartPosEmvData, looking each one up by a
 * fixed key name.
 */
package app.card.reader

object TransactionDataMapper {

  /**
   * A missing key yields null, but a present value that is not a String makes the as String? cast
   * throw ClassCastException. The expiry date is read from the key EXPIRED_DATE.
   */
  fun fromBundle(bundle: Map<String, Any?>): SmartPosEmvData {
    return SmartPosEmvData(
      pan = bundle["PAN"] as String?,
      arqcData = bundle["ARQC_DATA"] as String?,
      track1 = bundle["TRACK1"] as String?,
      track2 = bundle["TRACK2"] as String?,
      serviceCode = bundle["SERVICE_CODE"] as String?,
      expireDate = bundle["EXPIRED_DATE"] as String?,
      apn = bundle["APN"] as String?,
      tsi = bundle["TSI"] as String?,
      date = bundle["DATE"] as String?,
      time = bundle["TIME"] as String?,
      cardHolderName = bundle["CARD_HOLDER_NAME"] as String?,
      cardOrg = bundle["CARD_ORG"] as String?,
      cardSn = bundle["CARD_SN"] as String?,
      currency = bundle["CURRENCY"] as String?,
      applab = bundle["APPLAB"] as String?,
      reversalData = bundle["REVERSAL_DATA"] as String?
    )
  }
}
