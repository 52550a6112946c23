/*
 * Configures EmvBitStringDecoder with fields/terminal-capabilities.txt and the flag set to true.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class TerminalCapabilitiesDecoder extends EmvBitStringDecoder {
    public TerminalCapabilitiesDecoder() {
        super("fields/terminal-capabilities.txt", true);
    }
}
