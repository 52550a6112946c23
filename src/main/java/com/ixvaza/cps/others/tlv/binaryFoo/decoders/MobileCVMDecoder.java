/*
 * Configures EmvBitStringDecoder with fields/amex-mobile-cvm.txt and the flag set to false.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class MobileCVMDecoder extends EmvBitStringDecoder {
    public MobileCVMDecoder() {
        super("fields/amex-mobile-cvm.txt", false);
    }
}
