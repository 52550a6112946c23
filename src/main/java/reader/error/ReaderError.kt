/*
 * Holds a reader failure kind with an optional message, and compares by value on both fields.
 */
package reader.error

class ReaderError(
    val type: ReaderErrorType,
    val message: String? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReaderError) return false

        if (type != other.type) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        // A null message counts as 0, so such an error hashes to its type's hash times 31.
        return type.hashCode() * 31 + (message?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "ReaderError(type=$type, message=$message)"
    }
}
