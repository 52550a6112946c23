/*
 * Concatenates each tag's TLV encoding in list order, so an empty list gives an empty string.
 */
package app.card.reader

import tlv.TlvEncoder
import tlv.TlvTag

fun List<TlvTag>.toTlvString(): String =
  fold("") { acum, item -> acum + TlvEncoder.encodeTlv(item.tag, item.value) }
