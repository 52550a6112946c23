/*
 * Bundles an AID operation code, the card interface it targets and a TLV string into one request.
 */
package app.card.reader

class AidOperationRequest(
  val operation: AidOperation,
  val aidInterface: AidInterface,
  val tlv: String,
) {
  enum class AidInterface {
    CONTACT,
    CONTACTLESS,
    ALL
  }

  enum class AidOperation(val value: Int) {
    ADD(value = 0x01),
    DELETE(value = 0x02),
    EMPTY(value = 0x03),
  }
}
