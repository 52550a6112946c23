/*
 * Holds a fixed array of EMV tag identifiers written as hex strings, plus an enum of two
 * transaction kinds, each with a numeric id.
 */
package app.card.reader

object EmvTags {
    val tags = arrayOf<String>(
        "9F16", "4F", "9A", "9F06", "9F21", "9F12", "5A", "57", "9F4E", "82", "8E",
        "5F25", "9F07", "9F0D", "9F0E", "9F0F", "9C", "9F39", "9F40", "95", "9B", "84",
        "5F34", "9F53", "5F20", "5F28", "9F4C", "50", "9F08", "9F01", "9F15",
        "9F1C", "5F30", "C0", "C1", "C2", "C7", "9F34", "9F6E", "DF8129"
    )

    enum class TransactionKind(val id: Int) {
        Purchase(0x07),
        SaleVoid(0x0B)
    }
}
