/*
 * Configures EmvBitStringDecoder with the field file fields/tsi.txt and flag true.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class TSIDecoder extends EmvBitStringDecoder {
    public TSIDecoder() {
        super("fields/tsi.txt", true);
    }
}
