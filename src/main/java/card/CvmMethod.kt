package card

/**
 * How the cardholder was verified on a chip or contactless read.
 */
enum class CvmMethod {
    /**
     * Neither a signature nor a PIN was taken from the cardholder.
     */
    NO_CVM,
    SIGNATURE,
    PIN
}
