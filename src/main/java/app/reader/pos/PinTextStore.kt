/*
 * Supplies a display name string for PIN-related presentation.
 */
package app.reader.pos

interface PinTextStore {
    val displayName: String
}
