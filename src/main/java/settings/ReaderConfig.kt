package settings

import aid.Aid
import aid.KernelAid

/**
 * The smart POS kernel's configuration: its applications, the CA public keys and the terminal's
 * country (9F1A, 4 digits) and whether it voids instead of refunding a cancellation.
 */
class ReaderConfig(val aids: List<KernelAid>, val capks: List<Aid>, val terminal: Terminal) {
    /**
     * 9F1A is two BCD bytes, so a three-digit code is zero-padded: 124 becomes 0124.
     */
    class Terminal(val countryCode: String, val supportsVoid: Boolean)
}
