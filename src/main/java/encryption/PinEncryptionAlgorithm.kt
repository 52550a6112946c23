package encryption

/**
 * How the reader encrypts the PIN block: DUKPT keys, or a fixed triple-DES key.
 */
enum class PinEncryptionAlgorithm {
    /**
     * DUKPT derives a fresh key for each transaction from one base key.
     */
    DUKPT,
    TRIPLE_DES,
}
