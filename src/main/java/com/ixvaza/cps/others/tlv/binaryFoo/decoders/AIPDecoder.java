/*
 * Configures EmvBitStringDecoder with the field file fields/aip.txt and flag true.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class AIPDecoder extends EmvBitStringDecoder {
    public AIPDecoder() {
        super("fields/aip.txt", true);
    }
}
