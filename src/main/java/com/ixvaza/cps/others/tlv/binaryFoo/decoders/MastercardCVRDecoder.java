/*
 * Configures EmvBitStringDecoder with fields/mastercard-cvr.txt and the flag set to false.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class MastercardCVRDecoder extends EmvBitStringDecoder {
    public MastercardCVRDecoder() {
        super("fields/mastercard-cvr.txt", false);
    }
}
