/*
 * Holds card track data with each null turned into an empty string, and derives the cardholder
 * name and a masked PAN on each read.
 */
package app.card.reader

import app.payments.transaction.AppNameResolver
import app.payments.transaction.CardNumberMasker

class TerminalInfo(
  pan: String?,
  track1: String?,
  track2: String?,
  expirationDate: String?,
  serviceCode: String?,
) {
  private val panMasker: AppNameResolver = CardNumberMasker()

  val pan: String = pan ?: ""
  val track1: String = track1 ?: ""
  val track2: String = track2 ?: ""
  val expirationDate: String = expirationDate ?: ""
  val serviceCode: String = serviceCode ?: ""

  val cardHolderName: String get() {
    // The name is the second caret-separated field of track 1. For example, "B123^DOE/J^25" gives
    // "DOE/J", and a track with no caret gives "".
    val dataExtracted = track1.split("^")
    return if (dataExtracted.size > 1) dataExtracted[1] else ""
  }

  val maskedPan: String get() = panMasker.mask(pan) ?: ""

  /**
   * An empty maskedPan, serviceCode or track2 makes the data incomplete.
   */
  fun hasRequiredFields(): Boolean =
    maskedPan.isNotEmpty() && serviceCode.isNotEmpty() && track2.isNotEmpty()
}
