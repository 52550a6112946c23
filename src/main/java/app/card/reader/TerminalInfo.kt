package app.card.reader

import app.payments.transaction.AppNameResolver
import app.payments.transaction.CardNumberMasker

class TerminalInfo(
  appCode: String?,
  track1: String?,
  track2: String?,
  expirationDate: String?,
  pan: String?,
) {
  private val appNameResolver: AppNameResolver = CardNumberMasker()

  /**
   * Null inputs become empty strings, so the properties are never null.
   */
  val appCode: String = appCode ?: ""
  val track1: String = track1 ?: ""
  val track2: String = track2 ?: ""
  val expirationDate: String = expirationDate ?: ""
  val pan: String = pan ?: ""

  val holderName: String get() {
    // For track1 "B1234^DOE/JOHN^2512", the holder name is "DOE/JOHN".
    val dataExtracted = track1.split("^")
    // With no "^" separator the result is empty.
    return if (dataExtracted.size > 1) dataExtracted[1] else ""
  }

  val appName: String get() = appNameResolver.mask(appCode) ?: ""

  /**
   * An empty appName, pan or track2 makes the data incomplete.
   */
  fun hasRequiredFields(): Boolean =
    appName.isNotEmpty() && pan.isNotEmpty() && track2.isNotEmpty()
}
