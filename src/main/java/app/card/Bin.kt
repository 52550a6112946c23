/*
 * Holds a BIN string and rejects, at construction, any value that is not 1 to 8 digit characters.
 */
package app.card

data class Bin(val aBin: String) {

    init {
        if (!isValidFormat(aBin)) {
            throw RuntimeException("BIN must be between 1 and 8 digits")
        }
    }

    fun isValidFormat(value: String): Boolean {
        // An empty string fails here because its length is 0.
        if (value.length !in 1..8) {
            return false
        }

        return value.none { !it.isDigit() }
    }

    companion object
}
