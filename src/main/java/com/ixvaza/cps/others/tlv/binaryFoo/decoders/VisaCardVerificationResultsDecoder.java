/*
 * Configures EmvBitStringDecoder with fields/visa-cvr.txt and the flag set to false.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class VisaCardVerificationResultsDecoder extends EmvBitStringDecoder {
    public VisaCardVerificationResultsDecoder() {
        super("fields/visa-cvr.txt", false);
    }
}
