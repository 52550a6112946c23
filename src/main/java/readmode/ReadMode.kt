package readmode

/**
 * The way a card is read: its magnetic stripe, its chip, or contactless.
 */
enum class ReadMode {
    /**
     * Declaration order fixes the ordinals; keep new entries last.
     */
    Swipe,
    Chip,
    Nfc
}
