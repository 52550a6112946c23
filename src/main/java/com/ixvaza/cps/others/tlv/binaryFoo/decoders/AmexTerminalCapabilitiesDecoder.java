/*
 * Configures EmvBitStringDecoder with fields/amex-terminal-capabilities.txt and the flag set to
 * false.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class AmexTerminalCapabilitiesDecoder extends EmvBitStringDecoder {
    public AmexTerminalCapabilitiesDecoder() {
        super("fields/amex-terminal-capabilities.txt", false);
    }
}
