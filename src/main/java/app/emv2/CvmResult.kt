package app.emv2

/**
 * The cardholder verification the card read ended with.
 */
enum class CvmResult {
    NO_CVM,
    SIGNATURE,
    PIN,
    CONFIRMATION_CODE_VERIFIED,
    /**
     * Any verification the read reports that is none of the four above.
     */
    UNKNOWN
}
