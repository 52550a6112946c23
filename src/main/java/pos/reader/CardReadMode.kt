/*
 * Card read methods, used singly in read states or as sets.
 */
package pos.reader

enum class CardReadMode {
    Swipe, Chip, Nfc
}
