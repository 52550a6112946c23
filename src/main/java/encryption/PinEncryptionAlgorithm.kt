package encryption

/**
 * How the reader encrypts the PIN block.
 */
enum class PinEncryptionAlgorithm {
    DUKPT,
    TRIPLE_DES
}
