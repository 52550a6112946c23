package tlv

data class TlvTag(val tag: String, val mode: TlvMode, val value: String) {
    /**
     * Two tags with the same tag and mode are equal whatever their values, which lets a builder
     * drop later duplicates.
     */
    override fun equals(other: Any?): Boolean = if (other is TlvTag) {
        tag == other.tag && mode == other.mode
    } else {
        false
    }

    // Must agree with equals, which ignores the value
    override fun hashCode(): Int = tag.hashCode() * 31 + mode.hashCode()
}
