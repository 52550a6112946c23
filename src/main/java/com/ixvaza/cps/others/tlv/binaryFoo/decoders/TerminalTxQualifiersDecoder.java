/*
 * Configures EmvBitStringDecoder with fields/terminal-tx-qualifiers.txt and the flag set to true.
 */
package com.ixvaza.cps.others.tlv.binaryFoo.decoders;

public final class TerminalTxQualifiersDecoder extends EmvBitStringDecoder {
    public TerminalTxQualifiersDecoder() {
        super("fields/terminal-tx-qualifiers.txt", true);
    }
}
