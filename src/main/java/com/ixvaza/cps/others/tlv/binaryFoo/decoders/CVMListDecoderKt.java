package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

/**
 * Lengths count hex characters, two per byte, so 8 bytes give 16 and 2 bytes give 4.
 */
public final class CVMListDecoderKt {
    /**
     * De "Book 3 CVM list". Los primeros 8 bytes son "Amount X", y "Amount Y", ambos de 4 bytes
     */
    static final int LIST_HEADER_LENGTH = 8 * 2;

    /**
     * De "Book 3 CVM list". Cada regla es de dos bytes
     */
    static final int RULE_LENGTH = 2 * 2;
}
