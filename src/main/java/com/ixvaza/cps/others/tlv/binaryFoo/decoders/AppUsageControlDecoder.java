/*
 * Configures EmvBitStringDecoder with fields/app-usage-control.txt and the flag set to true.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class AppUsageControlDecoder extends EmvBitStringDecoder {
    public AppUsageControlDecoder() {
        super("fields/app-usage-control.txt", true);
    }
}
