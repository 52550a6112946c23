/*
 * Pairs a TLV string with one of three operation codes: add, delete or empty.
 */
package app.card.reader

class EmvTlvCommand(val operation: Operation, val tlv: String) {

    enum class Operation(val value: Int) {
        ADD(0x01),
        DELETE(0x02),
        EMPTY(0x03)
    }

}
