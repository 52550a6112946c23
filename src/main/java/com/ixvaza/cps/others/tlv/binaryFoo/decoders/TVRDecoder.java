/*
 * Configures EmvBitStringDecoder with the field file fields/tvr.txt and flag true.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class TVRDecoder extends EmvBitStringDecoder {
    public TVRDecoder() {
        super("fields/tvr.txt", true);
    }
}
