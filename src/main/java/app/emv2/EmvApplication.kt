package app.emv2

/**
 * An EMV application of the card: its AID and, where the card gives one, its name.
 */
interface EmvApplication {
    val app: String
    /**
     * Null when the card gives no name; toKey then yields the empty string.
     */
    val appName: String?

    /**
     * The name that tells apart two applications of one AID; empty when there is none.
     */
    fun toKey(): String = appName ?: ""
}
